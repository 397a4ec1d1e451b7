/*
 * Looks up screen titles by resource name and falls back to the app name when a screen has no
 * title string.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;

/**
 * The titles of the app's screens.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id of the screen's "&lt;SimpleName&gt;_activity_title" string, or 0 when it has none. */
    public static int getIdForClass(Context context, String className) {
        // Keeps what follows the last dot, so "a.b.MainActivity" gives "MainActivity"; a name with
        // no dot has lastIndexOf -1 and is kept whole.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                context.getPackageName());
    }

    /** The title string id of this screen. */
    public static int getIdForClass(Context context) {
        return getIdForClass(context, context.getClass().getName());
    }

    /** The string with that id, or the app's name when the id is not set. */
    public static String getAppName(Context context, int id) {
        // Resources.getIdentifier yields 0 for a missing name, and that case lands on app_name
        // here.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getString(R.string.app_name);
    }
}
