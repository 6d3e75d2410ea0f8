/*
 * Callback set through which the connection controller reports reconnect requests, stream
 * restarts, timeouts and closed connections.
 */
package unnamed;

public interface ConnectionListener {
   public void reconnect(boolean beginNew);
   public void onStreamRestart();
   public void onConnectTimeout();
   public void onConnectionClosed();
}
