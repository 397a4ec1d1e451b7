/*
 * Reads colours and resources from themes. resolveThemeAttribute resolves one attribute of a
 * context's theme, and resolveThemeStyle reads the primary text colour of a style applied over a
 * context. getTextColor maps the 0 these return for "nothing found" to a default.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from the screen's theme.
 */
public final class ThemeUtils {

    /** The screens' text colour when the theme gives none. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points to, or 0. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, resourceId is 0 when the attribute holds a plain value rather
        // than a resource, so such attributes also yield 0.
        if (context.getTheme().resolveAttribute(attr, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    /** The primary text colour (ARGB) of the style, or 0. */
    public static int resolveThemeStyle(Context context, int styleRes) {
        Context themed = new ContextThemeWrapper(context, styleRes);
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // getColor returns the default 0 when the style does not set textColorPrimary.
            return a.getColor(0, 0);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            a.recycle();
        }
    }

    public static int getTextColor(int color) {
        // A real colour of 0 (fully transparent) cannot be told apart from "none" and also becomes
        // the default.
        return color != 0 ? color : DEFAULT_TEXT_COLOR;
    }
}
