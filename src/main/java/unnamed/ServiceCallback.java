package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Receives the replies of the HTTP service requests that ErrorLogger makes (languages, captcha,
 * registration, password by SMS and the like).
 */
public interface ServiceCallback {
    /**
     * Every implementation must define all six methods, even ones its requests do not use.
     */
    void onStatus(int status);

    void onProgress(int progress);

    void onRosterUpdate(Vector contacts);

    void onSession(ErrorLogger session);

    void onData(byte[] data);

    void onAvatar(Image avatar);
}
