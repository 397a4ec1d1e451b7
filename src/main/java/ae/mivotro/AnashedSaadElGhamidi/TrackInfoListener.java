package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Fills the app's track fields from loaded info and shows dialog 2. Null info leaves album, artist
 * and year empty.
 */
final class TrackInfoListener implements TrackInfoCallback {
	
	final Podcast28688 app;

	final AudioItem track;
	
	TrackInfoListener(final Podcast28688 app, final AudioItem track) {
		
		this.app = app;
		this.track = track;
		
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

		app.removeDialog(3);
		
		app.resetTrackInfo();

		app.trackInfoTitle = this.track.title;
		
		if (trackInfo != null) {
			
			app.trackInfoAlbum = trackInfo.album;
			app.trackInfoArtist = trackInfo.artist;
			app.trackInfoYear = trackInfo.year;
			
		}
		else {
			
			app.trackInfoAlbum = "";
			app.trackInfoArtist = "";
			app.trackInfoYear = "";			
			
		}

		app.trackInfoShoutcast = "";
		app.trackInfoDescription = this.track.description;

		// Views are refreshed only after every field is set, and showingTrackInfo becomes true just
		// before the dialog is prepared.
		app.notifyTrackInfoChanged();
		
		app.showingTrackInfo = true;
		
		app.prepareTrackInfoDialog();
			
		app.showDialog(2);
		
	}

}
