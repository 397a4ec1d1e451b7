// Stand-in for the ad service: shows no ads.
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's ad integration is an outside service and is not rebuilt here: no ad is loaded or
 * shown, and a launch that would wait for an interstitial starts its activity at once.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void reset() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
