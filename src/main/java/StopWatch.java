/**
 * Measures running time in milliseconds with System.currentTimeMillis. Time spent paused is
 * subtracted, and elapsed only refreshes when update, start or pause runs. Example: start at 0,
 * pause at 1000, start again at 1500; update at 2000 then gives 2000 - 0 - 500 = 1500.
 */
final class StopWatch {
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 0;

    private int elapsed;
    private long pausedTotal;
    private long pauseStart;
    private long runStart;
    private int state = STOPPED;

    final int getElapsed() {
        return elapsed;
    }

    /**
     * Calling start while already running changes nothing but the elapsed refresh.
     */
    final void start() {
        long now = System.currentTimeMillis();
        switch (state) {
        case STOPPED:
            runStart = now;
            break;
        case PAUSED:
            pausedTotal += now - pauseStart;
            break;
        }
        state = RUNNING;
        update();
    }

    final void pause() {
        // Only a running watch pauses, so a pause already under way keeps its start.
        if (state != RUNNING) {
            return;
        }
        update();
        pauseStart = System.currentTimeMillis();
        state = PAUSED;
    }

    /**
     * Returns the watch to STOPPED, so the next start begins a new run from zero.
     */
    final void reset() {
        elapsed = 0;
        pauseStart = 0L;
        runStart = 0L;
        pausedTotal = 0L;
        state = STOPPED;
    }

    final void update() {
        if (state == RUNNING) {
            // Running time excludes every paused interval.
            elapsed = (int) (System.currentTimeMillis() - runStart - pausedTotal);
        }
    }
}
