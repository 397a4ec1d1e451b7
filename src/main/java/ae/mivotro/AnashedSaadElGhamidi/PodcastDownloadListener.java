package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Binds a track to the download callbacks, so the shared result handler knows which track
 * finished.
 */
final class PodcastDownloadListener implements StreamInfoTask.DownloadListener {

	final Podcast28688 app;
	
	final AudioItem track;
	
	PodcastDownloadListener(
			final Podcast28688 app, final AudioItem track) {
		
		super();
		
		this.app = app;
		
		this.track = track;

	}
	
	@Override
	public final void onDownloadResult(
			final DownloadResult result) {
					
		app.showTrackInfo(
				this.track, result);
		
	}
	
	/**
	 * Any other error code leaves an earlier lastFailedUrl in place.
	 */
	@Override
	public final void onDownloadError(
			final String url, final int errorCode) {
		
		// only these two error codes keep the URL
		if (errorCode == -3
				||
				errorCode == -1) {
		
			app.lastFailedUrl = url;
			
		}
		
	}
}
