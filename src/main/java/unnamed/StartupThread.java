package unnamed;

/**
 * Loads and applies settings, then shows setup or the main canvas.
 */
final class StartupThread extends Thread {
    public final void run() {
        try {
            AppState.applySettings(AppState.loadSettings());
            // the splash read the screen font (ImageLoader.getCachedMode) before the settings were loaded: the next screens read it again
            ImageLoader.cachedMode = -1;
            BaseScreen.resetReady(false);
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
