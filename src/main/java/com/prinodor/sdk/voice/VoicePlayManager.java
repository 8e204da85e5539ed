/*
 * Abstract base for voice playback. Subclasses implement the codec and play controls and call
 * onStartPlay and onStopPlay around playback. Between those two calls a HeadsetReceiver is
 * registered on the SDK's context for wired headset plug broadcasts and Bluetooth headset
 * connection broadcasts.
 */
package com.prinodor.sdk.voice;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.prinodor.sdk.YayaRTV;

/**
 * Plays the room's voice; while it plays, a headset plugged in or a Bluetooth headset connected
 * turns the speakerphone off.
 */
public abstract class VoicePlayManager {

	private HeadsetReceiver headsetReceiver;

	public abstract void openCodec();

	public abstract void startListenAndPlay(VoiceListener listener);

	public abstract void stopListenAndPlay();

	public abstract void release();

	public abstract boolean isPlaying();

	public abstract void pause();

	public abstract void resume();

	protected void onStartPlay() {
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		// onStartPlay must be followed by onStopPlay before it is called again, because this field
		// holds only the latest receiver.
		headsetReceiver = new HeadsetReceiver(this);
		context().registerReceiver(headsetReceiver, filter);
	}

	protected void onStopPlay() {
		// With no registered receiver this does nothing, and clearing the field makes a repeated
		// call do nothing too.
		if (headsetReceiver != null) {
			context().unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	private static Context context() {
		return YayaRTV.getInstance().getContext();
	}
}
