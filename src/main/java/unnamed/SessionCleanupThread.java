/*
 * Saves the roster and drops pending messages when a session is active and connected, then saves
 * settings and history; running out of memory is handed to the canvas handler.
 */
package unnamed;

final class SessionCleanupThread extends Thread {
    public final void run() {
        try {
            if (AppState.getSettings().sessionActive) {
                if (AppState.isConnected()) {
                    AppState.saveRoster();
                    if (AppState.getPendingMessages() != null) {
                        AppState.getPendingMessages().removeAllElements();
                        AppState.setPendingMessages(null);
                    }
                }
            }
            AppState.saveSettings();
            AppState.saveHistory();
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        }
    }
}
