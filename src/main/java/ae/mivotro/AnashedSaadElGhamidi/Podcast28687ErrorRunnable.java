/*
 * Posted to report a failed track info fetch. When run on Podcast28687, it removes dialog 3 and
 * then shows the unable_to_get_track_info toast for Toast.LENGTH_LONG.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.widget.Toast;

final class Podcast28687ErrorRunnable implements Runnable {
    final Podcast28687 podcast;

    Podcast28687ErrorRunnable(final Podcast28687 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, so the failure toast is not left behind an open dialog.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
