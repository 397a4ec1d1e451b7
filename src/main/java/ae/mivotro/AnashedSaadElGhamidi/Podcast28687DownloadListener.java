/*
 * Receives the outcome of a StreamInfoTask for one audio item and passes it to Podcast28687. A
 * result goes to showTrackInfo() together with the item. An error records the URL in lastFailedUrl
 * only for codes -3 and -1.
 */
package ae.mivotro.AnashedSaadElGhamidi;

final class Podcast28687DownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast28687 podcast;
    final AudioItem item;

    Podcast28687DownloadListener(final Podcast28687 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult metadata) {
        this.podcast.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDownloadError(String url, int statusCode) {
        // Only status codes -3 and -1 keep the URL. Every other error code is dropped
        // without effect.
        if (statusCode == -3 || statusCode == -1) {
            this.podcast.lastFailedUrl = url;
        }
    }
}
