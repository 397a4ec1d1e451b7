/*
 * Receives loaded tag details for one AudioItem and copies them into Podcast28687's track info
 * fields, then opens dialog 2. The title and description always come from the item. Artist, album
 * and year come from the TrackInfo when one is given. The pending fetch is reset right after
 * dialog 3 is removed, so nothing is marked as still fetching once this runs.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28687TrackInfoCallback implements TrackInfoCallback {
    final Podcast28687 podcast;
    final AudioItem item;

    Podcast28687TrackInfoCallback(final Podcast28687 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty rather than null. The shoutcast field is
        // always cleared.
        if (info != null) {
            // Values from a non-null TrackInfo are copied as they are, so a null artist, album or
            // year in it stays null.
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;

        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.notifyTrackInfoChanged();
        // The flag is set before refreshing, so the view redraws in track-info mode.
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
