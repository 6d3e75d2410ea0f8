package unnamed;

/**
 * Thread for opening pages asynchronously.
 *
 * <p>This class runs page opening operations on a background thread.
 */
final class OpenPageThread extends Thread {

    private final String url;

    private final BrowserScreen screen;

    /**
     * Captures the screen and URL so the page can be opened off the UI thread.
     */
    OpenPageThread(BrowserScreen screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    public final void run() {
        // Always opens without the progress dialog and without pushing the URL onto history.
        BrowserScreen.openPageInBackground(screen, url, true);
    }
}
