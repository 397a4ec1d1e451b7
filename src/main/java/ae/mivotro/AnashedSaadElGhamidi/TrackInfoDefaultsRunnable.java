package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Shows the track dialog with only the title and description when no track info is used.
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

		app.resetTrackInfo();
		
		// Here prepareTrackInfoDialog runs before the track fields are filled, unlike in
		// TrackInfoListener.
		app.prepareTrackInfoDialog();
		
		app.trackInfoTitle = this.track.title;
		
		app.trackInfoAlbum = "";
		app.trackInfoArtist = "";
		app.trackInfoYear = "";

		app.trackInfoShoutcast = "";
		app.trackInfoDescription = this.track.description;

		app.notifyTrackInfoChanged();
		
		app.showingTrackInfo = true;
		
		app.showDialog(2);
		
	}
}
