/*
 * Sends a one-space keep-alive over the session's connection after 270 seconds without data,
 * checking once a second on the thread started by startKeepAlive.
 */
package unnamed;

final class KeepAliveThread extends Thread {
    private volatile boolean stop;
    private final ErrorLogger session;
    private long lastDataReceived;
    private volatile Thread myThread;

    KeepAliveThread(ErrorLogger session) {
        this.session = session;
        this.stop = false;
        this.lastDataReceived = 0;
        this.myThread = null;
    }

    public final void touch() {
        this.lastDataReceived = System.currentTimeMillis();
    }

    public final void startKeepAlive() {
        this.stop = false;
        this.myThread = new Thread(this);
        this.myThread.start();
    }

    public final void run() {
        Thread currentThread;
        try {
            currentThread = Thread.currentThread();
            do {
                // The loop ends when stopped or when myThread no longer names this thread, so
                // stopKeepAlive or a new startKeepAlive retires an older loop.
                if (stop || currentThread != myThread) {
                    return;
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception exception) {
                }

                // Idle for 270 s: send a whitespace keep-alive
                if (System.currentTimeMillis() - lastDataReceived >= 270000) {
                    // lastDataReceived starts at 0, so until touch is called the first check
                    // already counts as idle. With no connection the listener is asked to
                    // reconnect, and a failed send asks the client to reconnect.
                    try {
                        if (ErrorLogger.getConnection(session) == null) {
                            ErrorLogger.getClient(session).getListener().reconnect(false);
                        } else {
                            ErrorLogger.getConnection(session).send(" ");
                        }
                    } catch (Exception exception2) {
                        ErrorLogger.getClient(session).reconnect(false);
                    }

                    // The timer restarts after each attempt, so the next one waits another 270
                    // seconds unless touch comes first.
                    lastDataReceived = System.currentTimeMillis();
                }
            } while (true);
        } catch (OutOfMemoryError error) {
            AppCanvas.handleOutOfMemory();
        }
    }

    public final void stopKeepAlive() {
        this.stop = true;
        this.myThread = null;
    }
}
