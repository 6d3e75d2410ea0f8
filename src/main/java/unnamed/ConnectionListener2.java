package unnamed;

public interface ConnectionListener2 {
    void onConnected(ErrorLogger session, Tag serverInfo);

    void onError(Throwable error);
}
