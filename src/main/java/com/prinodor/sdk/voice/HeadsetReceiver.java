/*
 * Turns the speakerphone on when a wired headset is unplugged or the Bluetooth headset profile
 * reads disconnected, and off for any other received action or state. A wired-headset intent
 * without a state extra changes nothing.
 */
package com.prinodor.sdk.voice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.prinodor.sdk.MLog;

class HeadsetReceiver extends BroadcastReceiver {
    final VoicePlayManager manager;

    HeadsetReceiver(VoicePlayManager manager) {
        super();
        this.manager = manager;
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        MLog.d("YayaPlayManager", "onReceive:" + action);
        boolean isOn = false;
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            int state = intent.getIntExtra("state", -1);
            MLog.d("YayaPlayManager", "isOn=" + state);
            // State 1 turns the speaker off; any other present state, such as 0, turns it on.
            if (state == -1) {
                return;
            } else if (state != 1) {
                isOn = true;
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 蓝牙耳机广播判断
            // The intent's extras are not read here; the adapter's current headset profile state
            // decides, and only STATE_DISCONNECTED turns the speaker on.
            int headset = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);

            if (headset != BluetoothProfile.STATE_CONNECTED && headset == BluetoothProfile.STATE_DISCONNECTED) {
                isOn = true;
            }
        }
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(isOn);
    }
}
