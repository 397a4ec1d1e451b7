package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Shows the track dialog with only the title and file name when no track info is used.
 */
final class TrackInfoDefaultsRunnable implements Runnable {

	final Podcast28688 app;

	final AudioItem track;
	
	TrackInfoDefaultsRunnable(final Podcast28688 app, final AudioItem track) {
		
		super();
		
		this.app = app;
		this.track = track;
	}
	
	@Override
	public final void run() {
		
		app.removeDialog(3);

		Podcast28688.resetTrackState(app);
		
		// Here prepareTrackDialog runs before the track fields are filled, unlike in
		// TrackInfoListener.
		Podcast28688.prepareTrackDialog(app);
		
		app.trackTitle = this.track.title;
		
		app.trackAlbum = "";
		app.trackArtist = "";
		app.trackGenre = "";

		app.trackNotes = "";
		app.trackFileName = this.track.fileName;

		Podcast28688.refreshTrackViews(app);
		
		app.trackInfoReady = true;
		
		app.showDialog(2);
		
	}
}
