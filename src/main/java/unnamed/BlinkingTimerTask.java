/*
 * Drives the blinking of pending notifications on each timer tick. While the roster screen is
 * shown and blinks are pending, every second tick moves AppCanvas.blinkIndex to the next slot of
 * blinkCounts with a positive count and refreshes the screen. notificationType follows blinkIndex,
 * and blinkVisible flips while blinking is on. Any change asks for a repaint; otherwise the tick
 * goes to the controller's onIdleTick.
 */
package unnamed;

import java.util.TimerTask;

public final class BlinkingTimerTask extends TimerTask {
    private final AppCanvas controller;
    private int phase;

    public BlinkingTimerTask(final AppCanvas controller) {
        this.controller = controller;
        this.phase = 0;
    }

    public final void run() {
        try {
            boolean dirty = false;
            if (AppCanvas.getCurrentScreen() instanceof RosterScreen && AppCanvas.getBlinkCount() > 0) {
                // phase alternates between 0 and 1, so the index moves on only every other tick
                // while the roster stays shown.
                if (this.phase == 0) {
                    if (AppCanvas.blinkIndex != -1) {
                        // blinkIndex holds one past the last slot found, so the search resumes
                        // just after it.
                        advanceBlinkIndex(0, AppCanvas.blinkIndex);
                    } else {
                        advanceBlinkIndex(0, 0);
                    }
                    if (AppCanvas.getCurrentScreen() != null) {
                        AppCanvas.getCurrentScreen().refresh();
                    }
                    this.phase++;
                } else {
                    this.phase = 0;
                }
                dirty = true;
            }
            // The notice shown is the blink's slot, none once nothing is pending.
            int shown = AppCanvas.getBlinkCount() > 0 ? AppCanvas.blinkIndex : -1;
            if (shown != AppCanvas.notificationType) {
                AppCanvas.notificationType = shown;
                dirty = true;
            }
            if (AppCanvas.blinking) {
                dirty = true;
                AppCanvas.blinkVisible = !AppCanvas.blinkVisible;
            }
            if (dirty) {
                AppCanvas.requestRepaint();
            } else {
                this.controller.onIdleTick();
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        } catch (Throwable e) {
            ErrorLogger.log(e, "ChatController.BlinkingTimerTask.run()");
        }
    }

    /**
     * Moves blinkIndex to one past the next slot with a positive count, starting at slot
     * and wrapping to 0 after the last slot.
     */
    private static void advanceBlinkIndex(int found, int slot) {
        int activeSlots = 0;
        for (int q = 0; q < AppCanvas.blinkCounts.length; q++) {
            if (AppCanvas.blinkCounts[q] > 0) {
                activeSlots++;
            }
        }
        // With one active slot the index alternates between 0 and slot+1: counts {0,0,3} go from
        // -1 to 3, then 0, then 3 again, which gives the on/off effect.
        if (activeSlots == 1 && AppCanvas.blinkIndex != 0 && AppCanvas.blinkIndex != -1) {
            AppCanvas.blinkIndex = 0;
        } else {
            // Example with counts {0,2,0,1}: starting at slot 0 gives blinkIndex 2, starting at
            // slot 2 gives 4, and slot 4 equals the length, so the search restarts at 0 and gives
            // 2 again.
            if (slot == AppCanvas.blinkCounts.length) {
                slot = 0;
            }
            // Find the next non-empty slot, wrapping around at the end.
            while (found == 0 && slot < AppCanvas.blinkCounts.length && slot != -1) {
                found = AppCanvas.blinkCounts[slot];
                if (found == 0) {
                    if (slot == AppCanvas.blinkCounts.length - 1 && found == 0) {
                        slot = 0;
                    } else {
                        slot++;
                    }
                } else {
                    AppCanvas.blinkIndex = slot + 1;
                }
            }
        }
    }
}
