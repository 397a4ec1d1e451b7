/*
 * Replaces dialog 3 with dialog 2 showing track details: title and description come from the
 * AudioItem, artist, album and year from the loaded TrackInfo, and shoutcast is always empty.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28689TrackInfoCallback implements TrackInfoCallback {
	final Podcast28689 podcast;
	final AudioItem item;
	
	Podcast28689TrackInfoCallback(final Podcast28689 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty strings for artist, album and year;
		// unlike Podcast28689InfoRunnable, prepareTrackInfoDialog runs after the fields are set.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.notifyTrackInfoChanged();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
