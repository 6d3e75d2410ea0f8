package unnamed;

public interface ConnectionListener2 {
    void onConnected(ErrorLogger session, ItemBounds serverInfo);

    void onError(Throwable error);
}
