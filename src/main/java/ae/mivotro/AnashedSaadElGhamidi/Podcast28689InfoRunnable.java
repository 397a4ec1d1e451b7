/*
 * Fills the podcast's track-info fields from the AudioItem alone: title and description from the
 * item, empty artist, album, year and shoutcast. It then notifies, sets showingTrackInfo and shows
 * dialog 2, with prepareTrackInfoDialog called before the fields change.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28689InfoRunnable implements Runnable {
	final Podcast28689 podcast;
	final AudioItem item;
	
	Podcast28689InfoRunnable(final Podcast28689 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.notifyTrackInfoChanged();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
