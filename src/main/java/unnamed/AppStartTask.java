package unnamed;

import launcher.Launcher;

/**
 * The splash screen's start-up job: after half a second it hands the MIDlet to the app store,
 * ends the loading state and starts the app on the main screen.
 */
public final class AppStartTask implements Runnable {

    AppStartTask(InitialScreen initialScreen) {
    }

    public void run() {
        try {
            Thread.sleep(500);
            // The MIDlet is handed over and loading ends before init reads the stored state for
            // the current screen.
            AppState.setApplication(Launcher.getInstance());
            AppState.setLoading(false);
            AppState.init(AppCanvas.getCurrentScreen());
        } catch (OutOfMemoryError e) {
            // Caught ahead of Throwable, so a memory failure reaches handleOutOfMemory instead of
            // only the log.
            AppCanvas.handleOutOfMemory();
        } catch (InterruptedException ie) {
            ErrorLogger.log(ie, "InitialScreen.new Thread(),run()");
        } catch (Throwable t) {
            ErrorLogger.log(t, "InitialScreen.setState().new Thread.run()");
        }
    }
}
