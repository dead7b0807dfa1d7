import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Callback handler for MIDP media player state changes.
 * <p>
 * While sound is enabled, stops the player when the audio device becomes
 * unavailable and starts it again when the device becomes available.
 */
final class MediaPlayerListener implements PlayerListener {

    /**
     * Called by the MIDP media framework when a player state changes.
     * Stops the player on "deviceUnavailable" and
     * starts it on "deviceAvailable" when sound is enabled.
     */
    public final void playerUpdate(Player player, String eventName, Object eventData) {
        if (SoundSettings.musicOn == 0)
            return;
        if (eventName == DEVICE_UNAVAILABLE)
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        else if (eventName == DEVICE_AVAILABLE)
            try {
                player.start();
            } catch (Exception ignored) {
            }
    }
}
