/*
 * Runnable that opens Podcast28687's track info dialog for one item that has no fetched details.
 * The calls run in a fixed order. Dialog 3 is removed, the pending fetch is reset, and
 * prepareTrackInfoDialog() is called before the six fields are written. notifyTrackInfoChanged()
 * and the showingTrackInfo flag then come before showDialog(2).
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28687InfoRunnable implements Runnable {
    final Podcast28687 podcast;
    final AudioItem item;

    Podcast28687InfoRunnable(final Podcast28687 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is used when no track info is available. Only the title and description come from
        // the item, and every other field is blank.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.notifyTrackInfoChanged();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
