/*
 * Background thread that runs AppState.process once and logs any Throwable it raises.
 */
package unnamed;

final class AvatarLoader extends Thread {
    AvatarLoader(Account account) {
    }

    public final void run() {
        try {
            AppState.process();
        } catch (Throwable e) {
            ErrorLogger.log(e, "Account.setAvatar()");
        }
    }
}
