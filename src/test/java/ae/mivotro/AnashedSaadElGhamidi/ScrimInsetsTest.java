/*
 * Checks that the root views of two layouts paint the theme's insetForeground colour only over the
 * system window insets they receive. Each layout is drawn twice at 200x200 over white: once
 * without insets and once with them. Every third pixel of the second drawing must match the first,
 * darkened by the scrim's alpha inside the inset bands, within 2 per colour channel.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas really rasterize, so getPixel reads what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    /** Inflates the layout at 200x200 and draws it, after handing it the insets when they are given. */
    private static Bitmap draw(Activity activity, int layout, Rect insets) {
        View view = LayoutInflater.from(activity).inflate(layout, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        // The insets are applied after layout, so they change only what the view draws on top, not
        // where its children sit.
        if (insets != null) {
            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(insets)).build());
        }
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white background gives every pixel a known colour for darken to start from.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    @Test
    public void bothScrimViewsPaintTheirForegroundOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        // With an alpha of 0 the scrimmed and plain drawings would be identical, and the test
        // would prove nothing.
        int scrimAlpha = Color.alpha(activity.getResources().getColor(R.color.insetForeground));
        assertTrue(scrimAlpha > 0);
        // Rect takes left 12, top 10, right 0, bottom 20. The scrim bands are therefore y < 10, y
        // >= 180 and x < 12, and the right edge has none.
        Rect insets = new Rect(12, 10, 0, 20);

        // audio_main's root is the frame layout, podcast_preferences_layout's the linear one.
        for (int layout : new int[] {R.layout.audio_main, R.layout.podcast_preferences_layout}) {
            Bitmap plain = draw(activity, layout, null);
            Bitmap scrimmed = draw(activity, layout, insets);
            // Stepping by 3 samples about one pixel in nine. The tolerance of 2 absorbs rounding
            // differences between the blend the view draws and darken's integer arithmetic.
            for (int y = 0; y < 200; y += 3) {
                for (int x = 0; x < 200; x += 3) {
                    boolean inInset = y < insets.top || y >= 200 - insets.bottom || x < insets.left;
                    int under = plain.getPixel(x, y);
                    int expected = inInset ? darken(under, scrimAlpha) : under;
                    int actual = scrimmed.getPixel(x, y);
                    assertTrue("pixel " + x + "," + y, Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                            && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                            && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
                }
            }
        }
    }

    /** The colour of a black scrim of the given alpha drawn over the colour. */
    private static int darken(int color, int alpha) {
        // Scales each channel by (255 - alpha) / 255 with integer division. For example, a channel
        // of 255 with alpha 128 gives 255 * 127 / 255 = 127.
        return Color.rgb(Color.red(color) * (255 - alpha) / 255,
                Color.green(color) * (255 - alpha) / 255,
                Color.blue(color) * (255 - alpha) / 255);
    }
}
