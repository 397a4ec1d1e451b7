/*
 * Holds the tags a track may carry; readTags leaves a field null when its tag is missing.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * The tags of an audio file shown in the track info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
