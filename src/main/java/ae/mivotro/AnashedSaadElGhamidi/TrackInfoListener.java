package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Fills the app's track fields from loaded info and shows dialog 2. Null info leaves album, artist
 * and genre empty.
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
		
		Podcast28688.resetTrackState(app);

		app.trackTitle = this.track.title;
		
		if (trackInfo != null) {
			
			app.trackAlbum = trackInfo.album;
			app.trackArtist = trackInfo.artist;
			app.trackGenre = trackInfo.genre;
			
		}
		else {
			
			app.trackAlbum = "";
			app.trackArtist = "";
			app.trackGenre = "";			
			
		}

		app.trackNotes = "";
		app.trackFileName = this.track.fileName;

		// Views are refreshed only after every field is set, and trackInfoReady becomes true just
		// before the dialog is prepared.
		Podcast28688.refreshTrackViews(app);
		
		app.trackInfoReady = true;
		
		Podcast28688.prepareTrackDialog(app);
			
		app.showDialog(2);
		
	}

}
