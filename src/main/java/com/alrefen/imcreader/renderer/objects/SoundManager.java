/*
 * Starts and stops audio through one shared instance. initialiseMediaPlayer creates a MediaPlayer
 * for a new source, prepares it asynchronously, starts it with the requested looping once prepared
 * and keeps it in a list; stopPlaying stops and releases every listed player and empties the list.
 */
package com.alrefen.imcreader.renderer.objects;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager
{

	private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SoundManager reference;

	public static SoundManager getInstance()
	{
		if (reference == null)
		{
			reference = new SoundManager();
		}
		return reference;
	}

	public boolean initialiseMediaPlayer(String currentSource, String audioSrc, final boolean isLooping)
	{
		try
		{
			MediaPlayer mp = null;
			// sets the data source to either the device or web based url
			if (!currentSource.equals(audioSrc))
			{
				if (mp != null)
				{
					if (mp.isPlaying())
					{
						mp.stop();
						mp.release();
						mp.setVolume(0, 0);
					}
				}
				// A player is created only when audioSrc differs from currentSource, so asking for
				// the current source again adds nothing.
				mp = new MediaPlayer();
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{

					@Override
					public void onPrepared(MediaPlayer mediaPlayer)
					{
						mediaPlayer.setLooping(isLooping);
						mediaPlayer.start();
					}
				});
				mp.setDataSource(audioSrc.replace("%20", " ")); // incase there are spaces in the file location
				// prepareAsync returns at once and playback starts in onPrepared; errors raised
				// after this point don't reach these catch blocks.
				mp.prepareAsync();
				// Listed before it is prepared, so stopPlaying can reach it.
				mediaPlayers.add(mp);
			}


		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	public void stopPlaying()
	{
		for (MediaPlayer player : mediaPlayers)
		{
			player.stop();
			player.release();
		}
		mediaPlayers.clear();
	}

}
