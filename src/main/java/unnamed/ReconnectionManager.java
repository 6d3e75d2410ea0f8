package unnamed;

final class ReconnectionManager implements Runnable, ConnectionListener {

   private int retryCount = 1;
   private int delayMillis;
   private int reconnectState = -1;
   private boolean stream1Ready, stream2Ready, gotStream1, gotStream2;
   private boolean stopped, active;
   private ServerConnectionController connection;
   private ConnectionListener listener;

   public ReconnectionManager(ServerConnectionController connection) { this.connection = connection; }

   /** Stops any further reconnection attempts and resets the retry state. */
   public final void reset() {
      this.stopped = true;
      this.active = false;
      this.delayMillis = 0;
      this.retryCount = 1;
      this.reconnectState = -1;
   }

   public final void resetDelay() { delayMillis = 0; }

   public final void startReconnecting() {
      this.stopped = false;
      (new Thread(this)).start();
   }

   private void scheduleReconnect(int connectState) {
      if (this.stopped) return;
      try {
         Thread.sleep(1000);
      } catch (InterruptedException e) {
         ErrorLogger.log(e, "ServerReconnectionManager.startConnection()");
      }
      this.connection.setConnectionState(connectState);
      this.listener = this.connection.getListener();
      this.connection.setListener(this);
      this.connection.connect();
   }

   public final void run() {
      try {
         if (!this.stopped && !this.connection.isConnected() && !this.connection.isConnecting()) {
            this.active = true;
            this.attemptReconnect();
         }
      } catch (OutOfMemoryError e) {
         AppCanvas.handleOutOfMemory();
      } catch (SecurityException e) {
         this.connection.notifyConnectFailed();
      } catch (Throwable e) {
         ErrorLogger.log(e, "ServerConnection.ReconnectionThread.run()");
      }
   }

   private void attemptReconnect() {
      this.stream1Ready = false;
      this.stream2Ready = false;
      this.gotStream1 = false;
      this.gotStream2 = false;
      if (this.delayMillis > 0)
         try {
            Thread.sleep(this.delayMillis);
         } catch (InterruptedException e) {
            ErrorLogger.log(e, "ServerReconnectionManager.beginReconnection()");
         }
      if (!this.stopped && !this.connection.isConnected() && !this.connection.isConnecting()) {
         if (this.reconnectState == -1)
            this.reconnectState = this.connection.resolveConnectionType();
         this.scheduleReconnect(this.reconnectState);
      }
   }

   public final void onStreamRestart() {
      if (!this.stopped) {
         this.stream1Ready = false;
         this.stream2Ready = false;
         this.retryCount = 1;
         this.connection.setListener(this.listener);
         this.connection.setConnectedState();
         this.delayMillis = 5000;
      }
   }

   public final void onLoginSucceeded() {
      this.connection.setListener(this.listener);
      this.connection.clearConnectionFlags();
      switch (this.connection.getConnectionState()) {
         case 1:
            this.gotStream1 = true;
            if (!this.gotStream2) this.scheduleReconnect(2);
            break;
         case 2:
            this.gotStream2 = true;
            if (!this.gotStream1) this.scheduleReconnect(1);
            break;
         default:
            break;
      }
      if (this.gotStream1 && this.gotStream2) this.connection.resetLoginFlags();
   }

   public final void onConnectionClosed() { this.checkReconnectReady(); }
   public final void reconnect(boolean beginNew) { this.checkReconnectReady(); }

   private void checkReconnectReady() {
      if (this.stopped || !this.active) return;
      this.connection.setListener(this.listener);
      this.connection.clearConnectionFlags();
      switch (this.connection.getConnectionState()) {
         case 1:
            this.stream1Ready = true;
            if (!this.stream2Ready) this.scheduleReconnect(2);
            break;
         case 2:
            this.stream2Ready = true;
            if (!this.stream1Ready) this.scheduleReconnect(1);
            break;
         default:
            break;
      }
      if (this.stream1Ready && this.stream2Ready) {
         this.delayMillis = 5000;
         this.retryCount += 1;
         if (this.retryCount > 10) {
            this.retryCount = 1;
            this.delayMillis = 0;
            this.active = false;
            this.connection.clearConnectionFlags();
            AppCanvas.getInstance().openScreen((short) 7, false);
         } else {
            AppCanvas.getInstance();
            if (AppCanvas.getCurrentScreen() != null) {
               AppCanvas.getInstance();
               AppCanvas.getCurrentScreen().refresh();
            }
            this.attemptReconnect();
         }
      }
   }
}
