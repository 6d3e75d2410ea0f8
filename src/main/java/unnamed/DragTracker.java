package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Press-and-hold helper for touch lists. start() arms it at the pressed point; if nothing
 * disarms it (reset(): the pointer left the pressed row, or was released) within HOLD_MS, the
 * owner gets onHold(x, y) and selects the row there, so a drag across rows selects nothing.
 * HOLD_MS is kept shorter than a plain tap lasts, so a tap still selects its row.
 */
public final class DragTracker {
    private static final long HOLD_MS = 50L;
    /**
     * One timer thread is shared by all trackers and created on the first start.
     */
    private static Timer timer;
    private final Callback owner;
    private TimerTask pending;

    public DragTracker(Callback owner) {
        this.owner = owner;
    }

    public final void start(int x, int y) {
        // An earlier armed press is cancelled first, and its owner hears cancel(), before the new
        // hold is armed.
        this.reset();
        final int pressX = x;
        final int pressY = y;
        TimerTask task = new TimerTask() {
            public void run() {
                DragTracker.this.fire(this, pressX, pressY);
            }
        };
        synchronized (this) {
            this.pending = task;
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(task, HOLD_MS);
        }
    }

    private void fire(TimerTask task, int x, int y) {
        synchronized (this) {
            // A task that was disarmed or replaced by a newer press does nothing.
            if (this.pending != task) {
                return;
            }
            this.pending = null;
        }
        // Called outside the lock on the timer thread.
        this.owner.onHold(x, y);
    }

    public final synchronized boolean isActive() {
        return this.pending != null;
    }

    /** Disarms a pending hold; the owner hears of it through cancel(). */
    public final void reset() {
        boolean wasArmed;
        synchronized (this) {
            wasArmed = this.pending != null;
            if (wasArmed) {
                this.pending.cancel();
                this.pending = null;
            }
        }
        if (wasArmed) {
            // Called outside the lock, and only when something was armed, so a second reset stays
            // silent.
            this.owner.cancel();
        }
    }
}
