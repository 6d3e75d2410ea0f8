/*
 * Shows a type-3 message over the current screen from its own thread, passing out-of-memory errors
 * to AppController.
 */
package unnamed;

final class MessageSenderThread extends Thread {
    MessageSenderThread(FileManagerScreen screen) {
    }

    public final void run() {
        try {
            AppCanvas.getInstance().showMessage(3, null, AppState.getString((short) 552), AppCanvas.getCurrentScreen());
        } catch (OutOfMemoryError e) {
            AppController.handleOutOfMemory();
        }

    }
}
