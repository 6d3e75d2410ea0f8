package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to ImageLoader's sound player and stops the sound when playback ends.
 */
final class NotificationCenter implements PlayerListener {

    /**
     * The sound player's owner, told when media playback ends.
     */
    private ImageLoader resources;

    /**
     * resources must not be null, because playerUpdate calls stopSound on it without a check.
     */
    NotificationCenter(ImageLoader resources) {
        this.resources = resources;
    }

    /**
     * Implementation of PlayerListener's method that listens for the end of playback
     * and notifies the player's owner.
     * @param player the Player whose state has changed.
     * @param event a String value which identifies the nature of the change.
     * @param eventData additional data used to describe the event. (ignored)
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Every event that ends playback stops the sound, not only normal end of media.
        if (event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable")) {
            // These literals are the values of PlayerListener's STOPPED, ERROR, END_OF_MEDIA and
            // DEVICE_UNAVAILABLE constants; other events, such as started, change nothing.
            resources.stopSound();
        }
    }
}
