package ae.mivotro.AnashedSaadElGhamidi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No track info fields change.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast28686 owner;

	TrackInfoErrorRunnable(Podcast28686 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
