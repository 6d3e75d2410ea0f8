/*
 * Probes the server connection on a background thread, trying mode 1 first and falling back to
 * mode 2. While a mode is being tried, the tester installs itself as the connection's listener.
 * The close, timeout and reconnect callbacks then mark that mode failed, and a stream restart
 * marks it succeeded. Each outcome restores the saved listener and disconnects. The result goes to
 * notifyConnectionChange: true on success, and false only once both modes have failed.
 */
package unnamed;

final class ConnectionTester implements ConnectionListener, Runnable {
    private ServerConnectionController connection;
    private ConnectionListener savedListener;
    private int initialMode = 1;
    // Per connection mode: 0 = untested, 1 = testing, 2 = succeeded, 3 = failed
    private int socketState;
    private int boshState;

    public final void startTest(ServerConnectionController connection) {
        this.connection = connection;
        Thread runner = new Thread(this);
        runner.start();
    }

    public final void run() {
        try {
            connect(this.initialMode);
        } catch (OutOfMemoryError error) {
            AppCanvas.handleOutOfMemory();
        } catch (SecurityException exception) {
            this.connection.notifyConnectFailed();
        } catch (Throwable error) {
            ErrorLogger.log(error, "ServerConnection.TestConnectionThread.run()");
        }
    }

    private void connect(int mode) {
        // Only an untested mode moves to testing; a mode already marked 2 or 3 keeps its result.
        if (mode == 1 && this.socketState == 0) {
            this.socketState = 1;
        }

        if (mode == 2 && this.boshState == 0) {
            this.boshState = 1;
        }

        // The current listener is saved before this tester replaces it, so every later outcome can
        // hand it back.
        this.savedListener = this.connection.getListener();
        this.connection.setListener(this);
        this.connection.setConnectionState(mode);
        this.connection.notifyDisconnected();
        this.connection.connect();
    }

    public final void reconnect(boolean immediately) {
        if (this.socketState == 1 || this.boshState == 1) {
            this.failCurrentMode();
        }
    }

    public final void onConnectionClosed() {
        if (this.socketState == 1 || this.boshState == 1) {
            this.failCurrentMode();
        }
    }

    public final void onConnectTimeout() {
        if (this.socketState == 1 || this.boshState == 1) {
            this.failCurrentMode();
        }
    }

    public final void onStreamRestart() {
        if (this.socketState == 1 || this.boshState == 1) {
            this.connection.setListener(this.savedListener);
            this.connection.disconnect();
            if (this.socketState == 1) {
                this.socketState = 2;
            } else if (this.boshState == 1) {
                this.boshState = 2;
            }

            this.connection.notifyConnectionChange(true);
        }
    }

    // Marks the current mode as failed and tries the other one if it is still untested
    private void failCurrentMode() {
        // The listener is restored before any next connect, because connect saves whatever
        // listener is set; in the other order the tester would save itself.
        this.connection.setListener(this.savedListener);
        this.connection.disconnect();
        if (this.socketState == 1) {
            this.socketState = 3;
            if (this.boshState == 0) {
                this.connect(2);
            }
        } else if (this.boshState == 1) {
            this.boshState = 3;
            if (this.socketState == 0) {
                this.connect(1);
            }
        }

        // Example: mode 1 fails, so mode 2 is started and this check is false; when mode 2 later
        // fails, both are 3 and false is reported.
        if (this.socketState == 3 && this.boshState == 3) {
            this.connection.notifyConnectionChange(false);
        }
    }
}
