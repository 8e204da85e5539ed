/*
 * Maps a 0–10 level to a stream volume through a table of fractions of the stream maximum, and
 * reads the current volume back; both methods act on the stream held in streamType.
 */
package com.prinodor.sdk.util;

import android.content.Context;
import android.media.AudioManager;

import com.prinodor.sdk.MLog;

import java.util.HashMap;
import java.util.Map;

public class VolumeHelper {

	public static int streamType = AudioManager.STREAM_MUSIC;

	/**
	 * Has keys 0–10 only. setVolume clamps its input into that range first, so the lookup always
	 * finds an entry.
	 */
	private static final Map<Integer, Float> volumeRates = new HashMap<Integer, Float>();
	
	static{
		volumeRates.put(0, 0f);
		volumeRates.put(1, 0.33f);
		volumeRates.put(2, 0.43f);
		volumeRates.put(3, 0.53f);
		volumeRates.put(4, 0.63f);
		volumeRates.put(5, 0.68f);
		volumeRates.put(6, 0.8f);
		volumeRates.put(7, 0.85f);
		volumeRates.put(8, 0.9f);
		volumeRates.put(9, 0.95f);
		volumeRates.put(10, 1f);
	}
	
	/**
	 * 获取手机当前音量
	 */
	public static int getVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Returns the raw stream index, not a 0–10 level of the kind setVolume takes.
		return audioManager.getStreamVolume(streamType);
	}



	/**
	 * 设置手机当前音量
	 * @param volume 音量（0-10）
	 */
	public static void setVolume(Context context, int volume){
		if(context == null){
			return;
		}
		if (volume > 10) {
			volume = 10;
		} else if (volume < 0) {
			volume = 0;
		}
		
		float volumeRate = volumeRates.get(volume);
		MLog.d("VolumeHelper", "level:" + volume + "  volumeRate:"+volumeRate);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(streamType);
		// The cast truncates: level 4 with a maximum of 15 gives 15 × 0.63 = 9.45, which becomes
		// 9.
		volume = (int) (maxVolume * volumeRate);
		audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
}
