/*
 * Plays one looping MIDI track through a single shared Player, which play() builds lazily and
 * stopPlayer() tears down. musicOn switches music off at 0 and otherwise scales the volume.
 * setTrack only raises trackChanged, so the caller's loop decides when play() runs.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundSettings
{
	static public byte trackNumber = 1;
	
	static public byte musicOn = 0;
	static private Player player = null;
	
	static public boolean trackChanged = false;
	
	static private PlayerListener playerListener = new MediaPlayerListener();
	
	static public void play()
	{
		trackNumber = trackNumber;

		if (musicOn == 0)
		{
			stopPlayer();
			
			return;
		}
		
		// An existing player is kept and only its volume refreshed; trackNumber is read only when
		// a new player is built after a stop.
		if (player == null)
		{
			InputStream is = null;
			try {
				// For trackNumber 3 this is "/u/3m.mid"; the leading slash makes the lookup start
				// at the resource root.
				String url = "/u/" + trackNumber + "m.mid";
				is = url.getClass().getResourceAsStream(url);
				
				player = Manager.createPlayer(is, "audio/midi");
				player.addPlayerListener(playerListener);
				player.realize();
				player.prefetch();
				// musicOn 2 gives level 72 on the 0 to 100 VolumeControl scale.
				setVolume(musicOn * 36);
				player.setLoopCount(-1);
				player.start();
				is.close();
			} catch(Exception e) {
				// A player that failed to start is torn down, so the next play() builds a new one.
				stopPlayer();
				try {
					if (is != null) is.close();
				} catch(Exception closeError) {}
				return;
			}
		}
		else
		{
			setVolume(musicOn * 36);
		}
	}
	
	static public void setTrack(byte trackNum)
	{
		trackChanged = true;
		
		trackNumber = trackNum;
	}
	
	static public void stopMusic()
	{
		if (musicOn == 0)return;
		
		stopPlayer();
	}
	
	static private void setVolume(int volume)
	{
		try {
			if (player != null)
			{
				VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
				
				if (control != null)
				{
					control.setLevel(volume);
					control.setMute(false);
				}
			}
		} catch(Exception e){return;}
	}
	
	static private void stopPlayer()
	{
		if (player == null)return;
		try {
			if (player.getState() == Player.STARTED)
			{setVolume(0);}
			player.stop();
			player.removePlayerListener(playerListener);
			player.close();
			// Clearing the reference makes the next play() build a fresh player.
			player = null;
		} catch (Exception e) {
			return;
		}
	}
}
