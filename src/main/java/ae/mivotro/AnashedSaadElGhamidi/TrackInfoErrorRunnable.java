/*
 * A Runnable that removes dialog 3 from the given Activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Activity owner;

	TrackInfoErrorRunnable(Activity owner) {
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
