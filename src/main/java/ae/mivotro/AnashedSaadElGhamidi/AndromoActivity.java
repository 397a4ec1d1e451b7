/*
 * Shared base for the app's screens. onCreate calls the subclass's setContentView, makes the
 * layout's toolbar view the action bar when there is one, and turns on the Up arrow according to
 * isParentReachable. Pressing that arrow finishes the screen rather than starting a parent screen.
 * The other hooks return fixed defaults that subclasses may override. ActivityHelper answers the
 * parent question from getParentClassNamesArray.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the list and episode screens. onCreate sets the screen's layout and its toolbar before
 * it returns, so a screen can look up its views right after calling super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: one of its parent class names that loads
     * and is not the screen's own class.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /** The flavor does not change the answer. */
        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The base returns an empty array, so a screen that does not override
            // getParentClassNamesArray is never reachable.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    // A name that loads but is the screen's own class is skipped, so at least one
                    // other loadable class must be listed; the first such class returns true.
                    if (Class.forName(name) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: not a parent.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the findViewById call below, because R.id.toolbar exists only once
        // the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // A missing view (null) or a view of another type leaves the theme's own action bar,
            // if any, in place.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whatever is below it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screens inflate their own menus; the base adds nothing and shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the toolbar shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Empty, so ActivityHelper.isReachable gives false unless a screen overrides this.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The app has no analytics. */
    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** The app has no palette source, so nothing calls this. */
    protected void onToolbarSwatchReady(int bgSwatch, int textSwatch) {
    }

    /** The app has no ads, so nothing calls this. */
    public void onDelayedAdLoad() {
    }
}
