package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a snapshot on its own thread and reports its size. Media and permission failures get their
 * own dialogs.
 */
final class SnapshotThread2 extends Thread {
   private final VideoScreen parentScreen;
   private final VideoScreen screen;

   public final void run() {
      try {
         String path = VideoScreen.g(this.screen);
         // An empty path falls back to the default path only when the setting allows it; otherwise
         // the empty path is used.
         if(path.equals("") && AppState.getSettings().useDefaultEncoding) {
            path = ImageLoader.getSupportedSnapshotEncoding();
         }

         try {
            String size = AppCanvas.formatSize(VideoScreen.f(this.screen).getSnapshot(path).length);
            // The message carries the snapshot's byte count as formatted by formatSize.
            VideoScreen.a(this.screen).showError(AppState.getString((short)291, size), false, false);
         } catch (MediaException e) {
            // Error dialogs report back to parentScreen.
            VideoScreen.a(this.screen).showMessage(40, null, AppState.getString((short)230), this.parentScreen);
         } catch (SecurityException e) {
            VideoScreen.a(this.screen).showMessage(40, null, AppState.getString((short)246), this.parentScreen);
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } finally {
            // The player is released whatever the outcome.
            if(VideoScreen.e(this.screen) != null) {
               VideoScreen.e(this.screen).close();
            }

            // Both references are cleared even when the capture failed.
            VideoScreen.a(this.screen, (Player)null);
            VideoScreen.a(this.screen, (VideoControl)null);
         }
      } catch (Throwable e) {
         // Anything else, including failures during cleanup, is logged and not rethrown.
         ErrorLogger.log(e, "SettingsScreen.takeSnapshot(final SettingsScreen screen )");
      }

   }

   SnapshotThread2(VideoScreen screen, VideoScreen parentScreen) {
      this.screen = screen;
      this.parentScreen = parentScreen;
   }
}
