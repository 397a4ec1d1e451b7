/*
 * Repeats a caller-supplied tick on the main looper. start posts the loop at once; the loop runs
 * the tick and re-posts itself every 500 ms until stop removes it. The running flag only keeps a
 * repeated start from posting a second, parallel loop.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick now and then every 500 ms on the main thread while started, so a view can blink.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick, so one removeCallbacks in stop ends the
            // whole chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a second start while running adds none. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
