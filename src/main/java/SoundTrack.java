/*
 * Plays one preloaded MIDI or WAV resource per instance, and the static fields make sure only one
 * of them sounds at a time. Both play methods call prepareForPlay, which stops the previously
 * started player through stopAll before the new one starts. Only playLooping records its instance
 * as currentTrack, so restartCurrent can resume that music. When musicVolume is zero or below,
 * nothing plays.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundTrack
{

	/**
	 * The player started most recently, shared by all instances; stopAll stops it and clears it.
	 */
	private static Player currentPlayer;
	public static int musicVolume = 30;
	private Player player;
	public static SoundTrack currentTrack = null;

	/**
	 * Loads resource "/a" + soundId, as MIDI below 100 and WAV otherwise. Any failure leaves player
	 * null, and the play methods then do nothing.
	 */
	public SoundTrack(int soundId)
	{
		try
		{
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/a" + soundId));
			if(soundId<100)
			{
				player = Manager.createPlayer(dis, "audio/midi");
			}
			else
				player = Manager.createPlayer(dis, "audio/x-wav");
			player.realize();
			player.prefetch();
			VolumeControl volumeControl;
			// The level is always 30, whatever musicVolume holds; a player without a VolumeControl
			// keeps its default level.
			if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
				volumeControl.setLevel(30);

		}
		catch(Exception exception)
		{
			player = null;
		}
	}

	public static void restartCurrent()
	{
		if(currentTrack != null)
			currentTrack.playLooping();
	}

	public static void stopAll()
	{
		if(currentPlayer == null)
			return;
		try
		{
			currentTrack = null;
			currentPlayer.stop();
		}
		catch(Exception exception) { }
		currentPlayer = null;
	}

	private boolean prepareForPlay()
	{
		if(player == null)
			return false;
		if(musicVolume<=0)
			return false;
		stopAll();
		return true;
	}

	public final void playLooping()
	{
		if(musicVolume == 0)
			return;
		if(!prepareForPlay())
			return;
		try
		{
			currentTrack = this;
			// currentPlayer is assigned only after start returns, so if start throws, stopAll has
			// no player to stop.
			player.setLoopCount(10000);
			player.start();
			currentPlayer = player;
		}
		catch(Exception exception) { }
	}

	public final void playOnce()
	{
		if(musicVolume == 0)
			return;
		if(!prepareForPlay())
			return;
		try
		{
			player.setLoopCount(1);
			player.start();
			currentPlayer = player;
		}
		catch(Exception exception) { }
	}
}
