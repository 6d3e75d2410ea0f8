/*
 * Drives automatic reconnection on its own thread, alternating between the socket (type 1) and
 * BOSH (type 2) transports of a ServerConnectionController. Each attempt installs this object as
 * the controller's listener, remembering the previous one, and each outcome callback puts that
 * listener back before acting. A success through onStreamRestart marks the link connected. A
 * failure or timeout on one type tries the other, and once both types fail in a round the round
 * repeats after a pause. startReconnecting must come before callbacks, since onAttemptFailed
 * ignores events unless run has marked the manager active.
 */
package unnamed;

final class ReconnectionManager implements Runnable, ConnectionListener {

   /**
    * Counts failed rounds. It starts at 1, so after ten rounds in which both types fail it passes
    * 10 and reconnection gives up.
    */
   private int retryCount = 1;
   /**
    * Pause before a round: 0 for the first, 5000 ms after a success or after a round in which both
    * types failed.
    */
   private int delayMillis;
   /**
    * Transport type cached for all rounds of one run; -1 means not yet resolved, and reset returns
    * it to -1.
    */
   private int connectionType = -1;
   private boolean socketFailed, boshFailed, socketTimedOut, boshTimedOut;
   /**
    * stopped blocks new attempts; active is set only by run and is what lets the failure callbacks
    * act.
    */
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
      this.connectionType = -1;
   }

   public final void resetDelay() { delayMillis = 0; }

   public final void startReconnecting() {
      this.stopped = false;
      (new Thread(this)).start();
   }

   /**
    * Waits one second on the caller's thread, then points the controller at the given type and
    * opens it with this object as listener; the listener saved here is the one later restored.
    */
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

   /**
    * Starts a round: clears the per-round markers, sleeps delayMillis, then checks again that
    * nothing stopped or connected the link in the meantime.
    */
   private void attemptReconnect() {
      this.socketFailed = false;
      this.boshFailed = false;
      this.socketTimedOut = false;
      this.boshTimedOut = false;
      if (this.delayMillis > 0)
         try {
            Thread.sleep(this.delayMillis);
         } catch (InterruptedException e) {
            ErrorLogger.log(e, "ServerReconnectionManager.beginReconnection()");
         }
      if (!this.stopped && !this.connection.isConnected() && !this.connection.isConnecting()) {
         if (this.connectionType == -1)
            this.connectionType = this.connection.resolveConnectionType();
         this.scheduleReconnect(this.connectionType);
      }
   }

   /**
    * A restarted stream counts as success: the failure markers and retry count are reset, the
    * saved listener is restored, and any later round waits 5000 ms.
    */
   public final void onStreamRestart() {
      if (!this.stopped) {
         this.socketFailed = false;
         this.boshFailed = false;
         this.retryCount = 1;
         this.connection.setListener(this.listener);
         this.connection.setConnectedState();
         this.delayMillis = 5000;
      }
   }

   public final void onConnectTimeout() {
      this.connection.setListener(this.listener);
      this.connection.clearConnectionFlags();
      switch (this.connection.getConnectionState()) {
         case 1:
            this.socketTimedOut = true;
            if (!this.boshTimedOut) this.scheduleReconnect(2);
            break;
         case 2:
            this.boshTimedOut = true;
            if (!this.socketTimedOut) this.scheduleReconnect(1);
            break;
         default:
            break;
      }
      if (this.socketTimedOut && this.boshTimedOut) this.connection.resetLoginFlags();
   }

   public final void onConnectionClosed() { this.onAttemptFailed(); }
   public final void reconnect(boolean beginNew) { this.onAttemptFailed(); }

   /**
    * Shared failure path. A failure of the second type in the same round (socket then BOSH, or the
    * reverse) ends the round.
    */
   private void onAttemptFailed() {
      if (this.stopped || !this.active) return;
      this.connection.setListener(this.listener);
      this.connection.clearConnectionFlags();
      switch (this.connection.getConnectionState()) {
         case 1:
            this.socketFailed = true;
            if (!this.boshFailed) this.scheduleReconnect(2);
            break;
         case 2:
            this.boshFailed = true;
            if (!this.socketFailed) this.scheduleReconnect(1);
            break;
         default:
            break;
      }
      if (this.socketFailed && this.boshFailed) {
         this.delayMillis = 5000;
         this.retryCount += 1;
         // Ten full rounds have failed: the counters go back to their start, the manager turns
         // inactive and screen 7 is opened.
         if (this.retryCount > 10) {
            this.retryCount = 1;
            this.delayMillis = 0;
            this.active = false;
            this.connection.clearConnectionFlags();
            AppCanvas.getInstance().openScreen((short) 7, false);
         } else {
            if (AppCanvas.getCurrentScreen() != null) {
               AppCanvas.getCurrentScreen().refresh();
            }
            // Starts the next round directly on the calling thread, which then sleeps the 5000 ms
            // delay.
            this.attemptReconnect();
         }
      }
   }
}
