/*
 * Repeats a task on the main looper through a tick that posts itself again after each run; start
 * posts the first tick and stop removes the pending one.
 */
package os.useful.nostalgia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the UI thread between start() and stop(), as for a label
 * that flashes.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Guards start only; stop clears it, so a later start posts a new chain.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting again after the task keeps one tick pending between runs; stop ends the
            // chain by removing that post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking; the first tick comes one interval from now. A running blinker goes on as
     * it was.
     */
    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
