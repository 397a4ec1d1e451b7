/*
 * Forwards a StreamInfoTask download outcome for one AudioItem to Podcast28689: a result goes to
 * showTrackInfo, an error with code -3 or -1 stores the URL in lastFailedUrl, and other codes are
 * ignored.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28689DownloadListener implements StreamInfoTask.DownloadListener {
	final Podcast28689 podcast;
	final AudioItem item;
	
	Podcast28689DownloadListener(final Podcast28689 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(final String url, final int code) { 
		if ((code == -3) || (code == -1))
			podcast.lastFailedUrl = url;
	}
}
