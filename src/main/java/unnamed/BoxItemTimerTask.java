/*
 * Runs every 500 ms on the Timer that BoxItem.paint creates: it blinks the text while a redraw is
 * requested, adds 500 to the elapsed time, moves the progress bar, advances the canvas while
 * tracking and not stopped, and requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class BoxItemTimerTask extends TimerTask {
   private final BoxItem boxItem;

   public final void run() {
      try {
         // Toggles the text on and off while a redraw is requested
         if (BoxItem.isRedrawRequested(this.boxItem)) {
            BoxItem.setDrawEnabled(this.boxItem, !BoxItem.isDrawEnabled(this.boxItem));
         }

         BoxItem.addElapsed(this.boxItem, 500L);
         if (BoxItem.isProgressChanged(this.boxItem)) {
            BoxItem.updateProgress(this.boxItem);
         }

         if (BoxItem.isTrackingEnabled(this.boxItem) && !BoxItem.isStopRequested(this.boxItem)) {
            AppCanvas.getInstance().advance(BoxItem.getElapsed(this.boxItem));
         }

         BoxItem.requestTimerRepaint(this.boxItem);
      } catch (OutOfMemoryError error) {
         AppCanvas.handleOutOfMemory();
      } catch (Throwable error) {
         ErrorLogger.log(error, "BoxItem.render().new TimerTask().run()");
      }

   }

   BoxItemTimerTask(BoxItem boxItem) {
      this.boxItem = boxItem;
   }
}
