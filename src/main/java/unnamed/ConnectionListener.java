package unnamed;

public interface ConnectionListener {
   public void reconnect(boolean beginNew);
   public void onStreamRestart();
   public void onLoginSucceeded();
   public void onConnectionClosed();
}
