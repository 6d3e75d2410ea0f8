/*
 * Runs openScreen(8) on the owner's display in its own thread and passes any OutOfMemoryError to
 * the shared handler.
 */
package unnamed;

final class AsyncCommandThread extends Thread {
   private final VideoScreen owner;

   AsyncCommandThread(VideoScreen owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         this.owner.display.openScreen((short)8);
      } catch (OutOfMemoryError e) {
         AppCanvas.handleOutOfMemory();
      }
   }
}
