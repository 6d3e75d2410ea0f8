/*
 * Runs one item's frame loop: while the owner is not stopped, it steps frameIndex around the
 * frames array, requests a repaint and sleeps out the rest of frameDelay.
 */
package unnamed;

public final class AnimationThread implements Runnable {
    private final AnimatedTextItem owner;

    protected AnimationThread(AnimatedTextItem owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (!this.owner.stopped) {
                long startTime = System.currentTimeMillis();
                this.owner.frameIndex++;
                this.owner.frameIndex %= this.owner.frames.length;
                AnimatedTextItem.refresh(this.owner);
                long elapsed = System.currentTimeMillis() - startTime;
                // Example: a delay of 250 and a 30 ms step sleep 220 ms; a step of 250 ms or more
                // skips sleeping.
                if (elapsed < this.owner.frameDelay) {
                    try {
                        Thread.sleep(this.owner.frameDelay - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
                Thread.yield();
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        } catch (Throwable t) {
            ErrorLogger.log(t, "AnimationItem.AnimationThread.run()");
        }
    }
}
