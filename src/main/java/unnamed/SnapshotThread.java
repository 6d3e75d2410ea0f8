/*
 * Scales the file manager screen's snapshot on a background thread to fit the available height
 * less a margin, stores the result back, refreshes the screen and closes its dialog. Out-of-memory
 * errors go to AppController, and other failures are logged.
 */
package unnamed;

final class SnapshotThread extends Thread {
    private final FileManagerScreen screen;

    public final void run() {
        FileManagerScreen.setBusy(this.screen, true);

        try {
            // The margin is 5 + 1 + 16 = 22, so an available height of 200 gives 178.
            int targetHeight = FileManagerScreen.getAvailableHeight() - 5 - 1 - 16;
            FileManagerScreen.getSnapshot(this.screen).getWidth();
            FileManagerScreen.getSnapshot(this.screen).getHeight();
            System.gc();
            FileManagerScreen.setSnapshot(this.screen, AppController.scaleImage(FileManagerScreen.getSnapshot(this.screen), targetHeight));
            this.screen.refresh();
            FileManagerScreen.getDisplay(this.screen).closeDialog();
        } catch (OutOfMemoryError e) {
            AppController.handleOutOfMemory();
        } catch (Throwable e) {
            ErrorLogger.log(e, "FileManagerScreen.snapshotCaptured().new Thread().run()");
        }

    }

    SnapshotThread(FileManagerScreen screen) {
        this.screen = screen;
    }
}
