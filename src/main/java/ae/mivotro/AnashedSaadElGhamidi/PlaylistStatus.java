/*
 * Lifecycle states of the playlist managers' load, expand and save work; the constant names are
 * stored and parsed back.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * The playlist managers' status, stored by name in their preferences and sent in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
