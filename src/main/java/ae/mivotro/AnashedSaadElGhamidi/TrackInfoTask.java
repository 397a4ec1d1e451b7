package ae.mivotro.AnashedSaadElGhamidi;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details for the track info dialog. The screens keep the running one so they
 * can cancel it; once cancelled, the task calls back no more.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
