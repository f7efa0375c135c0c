/*
 * Plays video with on-screen controls and starts playback by itself.
 */
package com.solsavo.wsds.objects;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A VideoView with playback controls that starts playing its video as soon as it is loaded.
 */
public class ExtendedVideoView extends VideoView
{
	public ExtendedVideoView(Context context)
	{
		super(context);
		
		setMediaController(new MediaController(context));
		setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// This runs each time a video finishes preparing, so giving the view a new video
				// also starts that one.
				start();
			}
		});
	}
}
