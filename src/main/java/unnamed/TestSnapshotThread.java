/*
 * Takes a test camera snapshot off the UI thread for a VideoScreen whose player and video control
 * are already realized, and reports the picture's byte size or a camera error. Whatever the
 * outcome, the player is closed and both of the screen's media fields are cleared; any other
 * throwable is only logged.
 */
package unnamed;

import javax.microedition.media.MediaException;

final class TestSnapshotThread extends Thread {
   private final VideoScreen parentScreen;
   private final VideoScreen screen;

   public final void run() {
      try {
         String encoding = VideoScreen.getEncoding(this.screen);
         // An empty encoding falls back to the default encoding only when the setting allows it;
         // otherwise the empty encoding is used.
         if(encoding.equals("") && AppState.getSettings().useDefaultEncoding) {
            encoding = ImageLoader.getSupportedSnapshotEncoding();
         }

         try {
            // Only the snapshot's length is used; the image bytes are dropped.
            String size = AppCanvas.formatSize(VideoScreen.getVideoControl(this.screen).getSnapshot(encoding).length);
            VideoScreen.getDisplay(this.screen).showError(AppState.getString((short)291, size), false, false);
         } catch (MediaException e) {
            // Both camera failures open dialog 40 over parentScreen, differing only in their text.
            VideoScreen.getDisplay(this.screen).showMessage(40, null, AppState.getString((short)230), this.parentScreen);
         } catch (SecurityException e) {
            VideoScreen.getDisplay(this.screen).showMessage(40, null, AppState.getString((short)246), this.parentScreen);
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } finally {
            // The player is released whatever the outcome.
            if(VideoScreen.getPlayer(this.screen) != null) {
               VideoScreen.getPlayer(this.screen).close();
            }

            // Cleared after closing, so no closed player stays reachable from the screen.
            VideoScreen.setPlayer(this.screen, null);
            VideoScreen.setVideoControl(this.screen, null);
         }
      } catch (Throwable e) {
         ErrorLogger.log(e, "SettingsScreen.takeSnapshot(final SettingsScreen screen )");
      }

   }

   /**
    * VideoScreen.onMidAction passes itself as both arguments.
    */
   TestSnapshotThread(VideoScreen screen, VideoScreen parentScreen) {
      this.screen = screen;
      this.parentScreen = parentScreen;
   }
}
