/*
 * Closes dialog 3 on the given Podcast28689 and shows a long toast with the
 * unable_to_get_track_info string, using the podcast as the Context.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.widget.Toast;

final class Podcast28689ErrorRunnable implements Runnable {
	final Podcast28689 podcast;
	
	Podcast28689ErrorRunnable(final Podcast28689 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
