package ae.mivotro.AnashedSaadElGhamidi;

/**
 * The preferences' default play mode: stream a track, or download it and then play it.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
