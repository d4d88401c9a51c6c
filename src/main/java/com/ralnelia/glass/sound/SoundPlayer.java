/*
 * Loads two short clips into a SoundPool at construction and plays them by key, at a volume that
 * follows the current music stream level. Key 1 is the adjustment-move clip and key 2 is the
 * button-press clip. playSound plays a clip once without looping.
 */
package com.ralnelia.glass.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.FlashlightActivity;

import java.util.HashMap;

public class SoundPlayer
{
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;
	private Context context;

	public SoundPlayer(Context context)
	{
		this.context = context;
		loadSounds(context);
	}

	private void playWithVolume(int loop, int key)
	{
		if (soundPool != null)
		{
			// The audio service comes from FlashlightActivity's instance, not the stored context.
			AudioManager localAudioManager = (AudioManager) FlashlightActivity.getInstance().getSystemService("audio");
			if (localAudioManager != null)
			{
				int volume = localAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int maxVolume = localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Volume is the stream level as a fraction of its maximum, so 6 of 15 gives 0.4 on
				// both channels. Rate 1.0 keeps normal speed.
				float mVolume = (float) volume / (float) maxVolume;
				soundPool.play(soundIds.get(key).intValue(), mVolume, mVolume, 1, loop, 1.0F);
			}
		}
	}

	@SuppressLint({ "UseSparseArrays" })
	private void loadSounds(Context context)
	{
		// At most two clips play at once. Loading finishes asynchronously, so a play right after
		// construction may be silent.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		if (soundPool != null)
		{
			soundIds = new HashMap<Integer, Integer>();
			soundIds.put(1, Integer.valueOf(soundPool.load(context, R.raw.adjustment_move, 1)));
			soundIds.put(2, Integer.valueOf(soundPool.load(context, R.raw.button_press, 1)));
		}
	}

	public void playSound(int key)
	{
		playWithVolume(0, key);
	}
}
