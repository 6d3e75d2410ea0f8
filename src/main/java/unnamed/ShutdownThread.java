/*
 * Calls openScreen(9) on the owner's display in its own thread and passes any OutOfMemoryError to
 * the shared handler.
 */
package unnamed;

final class ShutdownThread extends Thread {
   private final AccountSetupForm owner;

   ShutdownThread(AccountSetupForm owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         this.owner.display.openScreen(9);
      } catch (OutOfMemoryError e) {
         AppCanvas.handleOutOfMemory();
      }
   }
}
