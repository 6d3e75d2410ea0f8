package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface Callback2 {
    void onStatus(int status);

    void onProgress(int progress);

    void onRosterUpdate(Vector status);

    void onSession(ErrorLogger session);

    void onData(byte[] data);

    void onAvatar(Image avatar);
}
