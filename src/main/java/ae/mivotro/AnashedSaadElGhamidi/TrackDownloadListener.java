package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Passes results to the owner along with the item this listener was made for.
 */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final Podcast28686 owner;
	final AudioItem item;

	TrackDownloadListener(Podcast28686 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		// Only these two codes store the URL. Other codes leave lastFailedUrl as it was.
		if (code == -3
				|| code == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
