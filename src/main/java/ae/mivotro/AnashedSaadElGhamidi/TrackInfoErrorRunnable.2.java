package ae.mivotro.AnashedSaadElGhamidi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. The track fields and trackInfoReady are left as they were.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Podcast28688 app;
	
	TrackInfoErrorRunnable(final Podcast28688 app) {
		
		super();
		
		this.app = app;

	}
	
	@Override
	public final void run() {
		
		app.removeDialog(3);
		
		// Toast needs a thread with a Looper, so this must run on the UI thread.
		Toast.makeText(
				app, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
		
	}
}
