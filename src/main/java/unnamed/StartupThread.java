package unnamed;

/**
 * Loads and applies settings, then shows setup or the main canvas.
 */
final class StartupThread extends Thread {
    public final void run() {
        try {
            AppState.applySettings(AppState.loadSettings());
            if (!AppState.isConfigured()) {
                AppState.showSetup();
            } else {
                AppCanvas.getInstance();
                AppCanvas.requestRepaint();
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        }
    }
}
