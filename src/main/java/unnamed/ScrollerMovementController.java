/*
 * Turns a drag into a decaying scroll motion. setOrigin marks the start position, and each moveTo
 * stores the step since the last position as velocity. start() begins the glide with decay 1.0,
 * and each getOffset call returns velocity times the shrinking decay until the motion ends and
 * onScrollStopped is called. startThread can run a loop that keeps repainting while moving is
 * true.
 */
package unnamed;

public final class ScrollerMovementController implements Runnable {
    // ===== FIELDS =====
    private float lastPosition;  // last set scroll offset
    public float velocity;       // current velocity (per frame)
    private float decay;         // next-step decay factor
    public boolean moving;       // true while motion is active
    private Thread thread;       // thread reference (if used)
    private AppCanvas canvas;    // reference to app canvas

    // ===== CONSTRUCTOR =====
    // Basic constructor
    public ScrollerMovementController(AppCanvas canvas) {
        this.canvas = canvas;}
    // Constructor with an unused flag
    public ScrollerMovementController(AppCanvas canvas, boolean b) {
        this.canvas = canvas;
    }

    // ===== PUBLIC API =====
    public final void stop() {
        this.velocity = 0.0f;
        this.moving = false;
        this.canvas.onScrollStopped();
    }

    public final void start() {
        this.moving = true;
        this.canvas.onScrollStarted();
        this.decay = 1.0f;
    }

    // Launch thread if not already moving
    public void startThread() {
        // Launches only when moving is false; start() sets moving, so after it this call starts no
        // thread.
        if (!this.moving) {
            this.moving = true;
            this.thread = new Thread(this);
            this.thread.start();
        }}

    public boolean isMoving() {
        return this.moving;
    }

    public final int getSpeed() {
        return (int) Math.abs(this.velocity);
    }
    public final void setOrigin(int newPosition) {
        this.lastPosition = newPosition;
        this.velocity = 0.0f;
    }
    public final void moveTo(int newPosition) {
        // Origin 100 then moveTo 112 gives velocity 12; a later moveTo 105 gives -7, so only the
        // last step counts.
        this.velocity = newPosition - this.lastPosition;
        this.lastPosition = newPosition;
    }

    // ===== THREAD HANDLING =====
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();
            while (this.moving) {
                // A thread that is no longer the stored one returns, so after cancel and a quick
                // new startThread only the newest loop keeps repainting.
                if (this.thread != currentThread) {
                    return;
                }
                AppCanvas.getInstance().repaint();
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        } catch (Throwable t) {
            ErrorLogger.log(t, "ScrollerMovementController.run()");
        }
    }

    public void cancel() {
        this.moving = false;
    }

    // Handles decay and stops motion once finished
    public final int getOffset() {
        float currentOffset = 0.0f;
        if (!(this.decay > 0.0f)) {
            if (this.moving) {
                this.velocity = 0.0f;
                this.moving = false;
                this.canvas.onScrollStopped();
            }
        } else {
            // Decay drops by 1/64 per call: velocity 20 gives 19 (19.6875), then 19 (19.375).
            // After 64 calls decay is exactly 0 and the offset is 0; the next call takes the stop
            // branch.
            this.decay = this.decay - 0.015625f;
            currentOffset = this.velocity * this.decay;
        }
        return (int) currentOffset;
    }
}
