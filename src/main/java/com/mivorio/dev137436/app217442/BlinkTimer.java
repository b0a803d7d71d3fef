package com.mivorio.dev137436.app217442;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the UI thread until stopped: the pages flip their time label with it
 * while the player is paused.
 */
public class BlinkTimer {

    /**
     * Each tick runs the task and then posts the next one, so ticks stay 500 ms apart until stop
     * removes the pending one.
     */
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer already running starts over, so it never ticks twice as fast. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick runs at once, with no delay; the later ones follow every INTERVAL_MS.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
