/*
 * Delayed job for a BoxItem on its own Thread: after sleepTime ms, type 1 shifts the text up every
 * 80 ms until stopAll clears workerRunning, and type 2 switches the item to its next entry. Errors
 * are caught and passed to the memory handler or the logger.
 */
package unnamed;

final class BoxThread implements Runnable {
   private final BoxItem boxItem;
   private int threadType;
   private int sleepTime;

   public BoxThread(BoxItem boxItem, int threadType, int sleepTime) {
      this.boxItem = boxItem;
      this.threadType = threadType;
      this.sleepTime = sleepTime;
   }

   private static void sleepThread(long millis) {
      try {
         // An interrupt only ends the sleep early; it neither stops the job nor propagates.
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   public final synchronized void run() {
      try {
         sleepThread(this.sleepTime);
         switch(this.threadType) {
         case 1:
            // Shifts the text one step per tick until the worker is stopped
            while(BoxItem.isWorkerRunning(this.boxItem)) {
               sleepThread(80L);
               BoxItem.decrementDelayTicks(this.boxItem, 1);
               BoxItem.requestThreadRepaint(this.boxItem);
            }
            break;
         case 2:
            // stopAll(true) clears this flag during the sleep, turning the switch into a no-op.
            if (BoxItem.isThreadPending(this.boxItem)) {
               BoxItem.advanceSelection(this.boxItem);
               BoxItem.showEntry(this.boxItem, true, BoxItem.getSelectedIndex(this.boxItem));
               BoxItem.resetScrollOffset(this.boxItem, 0);
               BoxItem.resetDelayTicks(this.boxItem, 0);
               BoxItem.resetLastY(this.boxItem, -1);
               BoxItem.clearScrollRequested(this.boxItem, false);
            }
            break;
         default:
            break;
         }
      } catch (OutOfMemoryError error) {
         AppCanvas.handleOutOfMemory();
      } catch (Throwable error) {
         ErrorLogger.log(error, "BoxItem.BoxThread.run()");
      }

   }
}
