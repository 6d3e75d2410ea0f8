package unnamed;

/**
 * Steps frames of its owner until the owner is stopped, waiting so each frame lasts at least
 * frameDelay.
 */
public final class AnimationThread implements Runnable {
    // ===== FIELDS =====
    private final AnimatedTextItem owner;

    // ===== CONSTRUCTOR =====
    protected AnimationThread(AnimatedTextItem owner) {
        this.owner = owner;
    }
    // ===== MAIN LOOP =====
    public final void run() {
        try {
// 1. LOOP CONTROL (while not stopped)
            while (!this.owner.stopped) {
// 2. TIME STAMP
                long startTime = System.currentTimeMillis();
// 3. FRAME ADVANCEMENT (increment & wrap)
                this.owner.frameIndex++;
                AnimatedTextItem item = this.owner;
                // Frames must be non-empty, or the modulo throws, which the Throwable handler
                // logs.
                int length = this.owner.frames.length;
                item.frameIndex %= length;
// 4. SCREEN REFRESH (repaint)
                AnimatedTextItem.refresh(this.owner);
// 5. ELAPSED TIME CALCULATION & FRAME TIMING LOGIC
                long elapsed = System.currentTimeMillis() - startTime;
                // Sleeps only the remaining time; a frame slower than the delay is followed at
                // once by the next.
                if (elapsed < this.owner.frameDelay) {
                    try {
                        Thread.sleep(this.owner.frameDelay - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
// 6. YIELD THREAD (reschedule)
                Thread.yield();
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        } catch (Throwable t) {
            ErrorLogger.log(t, "AnimationItem.AnimationThread.run()");
        }
    }
}
