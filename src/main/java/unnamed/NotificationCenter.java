package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to ImageLoader's sound player and stops the sound when playback ends.
 */
final class NotificationCenter implements PlayerListener {

    /**
     * Controller notified when media playback ends.
     */
    private ImageLoader uiController;

    NotificationCenter(ImageLoader controller) {
        uiController = controller;
    }

    /**
     * Implementation of PlayerListener's method that listens for the end of playback
     * and notifies the controller.
     * @param player the Player whose state has changed.
     * @param event a String value which identifies the nature of the change.
     * @param eventData additional data used to describe the event. (ignored)
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Every event that ends playback stops the sound, not only normal end of media.
        if (event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable")) {
            uiController.stopSound();
        }
    }
}
