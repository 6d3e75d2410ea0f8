package unnamed;

final class ConnectionTester implements ConnectionListener, Runnable {
    private ServerConnectionController connection;
    private ConnectionListener handshake;
    private int initialStep = 1;
    // Per connection mode: 0 = untested, 1 = testing, 2 = succeeded, 3 = failed
    private int stage1Done;
    private int stage2Done;

    public final void startTest(ServerConnectionController connection) {
        this.connection = connection;
        Thread runner = new Thread(this);
        runner.start();
    }

    public final void run() {
        try {
            connect(this.initialStep);
        } catch (OutOfMemoryError error) {
            AppCanvas.handleOutOfMemory();
        } catch (SecurityException exception) {
            this.connection.notifyConnectFailed();
        } catch (Throwable error) {
            ErrorLogger.log(error, "ServerConnection.TestConnectionThread.run()");
        }
    }

    private void connect(int step) {
        if (step == 1 && this.stage1Done == 0) {
            this.stage1Done = 1;
        }

        if (step == 2 && this.stage2Done == 0) {
            this.stage2Done = 1;
        }

        this.handshake = this.connection.getListener();
        this.connection.setListener(this);
        this.connection.setConnectionState(step);
        this.connection.notifyDisconnected();
        this.connection.connect();
    }

    public final void reconnect(boolean immediately) {
        if (this.stage1Done == 1 || this.stage2Done == 1) {
            this.completeHandshake();
        }
    }

    public final void onConnectionClosed() {
        if (this.stage1Done == 1 || this.stage2Done == 1) {
            this.completeHandshake();
        }
    }

    public final void onLoginSucceeded() {
        if (this.stage1Done == 1 || this.stage2Done == 1) {
            this.completeHandshake();
        }
    }

    public final void onStreamRestart() {
        if (this.stage1Done == 1 || this.stage2Done == 1) {
            this.connection.setListener(this.handshake);
            this.connection.disconnect();
            if (this.stage1Done == 1) {
                this.stage1Done = 2;
            } else if (this.stage2Done == 1) {
                this.stage2Done = 2;
            }

            this.connection.notifyConnectionChange(true);
        }
    }

    // Marks the current mode as failed and tries the other one if it is still untested
    private void completeHandshake() {
        this.connection.setListener(this.handshake);
        this.connection.disconnect();
        if (this.stage1Done == 1) {
            this.stage1Done = 3;
            if (this.stage2Done == 0) {
                this.connect(2);
            }
        } else if (this.stage2Done == 1) {
            this.stage2Done = 3;
            if (this.stage1Done == 0) {
                this.connect(1);
            }
        }

        if (this.stage1Done == 3 && this.stage2Done == 3) {
            this.connection.notifyConnectionChange(false);
        }
    }
}
