/*
 * Turns each VoiceMessageNotify signal into an AudioFrame keyed by the notify's user id. It finds
 * or creates that user's AudioUser in the shared sessions map and enqueues the frame there
 * together with the SessionSink. It then reports the message to the VoiceListener, if one is set.
 * While paused, signals are dropped rather than buffered.
 */
package com.prinodor.sdk.audio.pipeline;

import com.prinodor.sdk.audio.buffer.AudioFrame;
import com.prinodor.sdk.audio.buffer.AudioUser;
import com.prinodor.sdk.signal.SignalListener;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.voice.VoiceListener;

import java.util.Map;

import yaya.tlv.signal.TlvSignal;

public class VoiceNotifyHandler implements SignalListener {
    private final Map<Long, AudioUser> sessions;
    private VoiceListener listener;
    private boolean paused;
    private final SessionSink sender;

    public VoiceNotifyHandler(Map<Long, AudioUser> sessions, SessionSink sender, VoiceListener listener) {
        // Sessions must not be null; the sender and listener are stored as given.
        if (sessions == null) {
            throw new NullPointerException();
        } else {
            this.sessions = sessions;
            this.paused = false;
            this.sender = sender;
            this.listener = listener;
        }
    }

    private void dispatchNotify(VoiceMessageNotify notify) {
        long userId = notify.getFenberixId();
        AudioFrame frame = new AudioFrame();
        frame.userId = userId;
        frame.data = notify.getMsg();
        AudioUser user = this.sessions.get(userId);
        if (user == null) {
            user = new AudioUser(userId);
            this.sessions.put(userId, user);
        }
        user.enqueue(frame, this.sender);
    }


    public void pause() {
        this.paused = true;
    }

    @Override
    public void onSignal(TlvSignal signal) {
        // A paused handler drops the signal entirely: no frame is queued and the listener is not
        // told.
        if (this.paused)
            return;
        if (signal instanceof VoiceMessageNotify) {
            VoiceMessageNotify notify = (VoiceMessageNotify) signal;
            dispatchNotify(notify);
            if (null != listener) {
                listener.onVoiceMessage(notify.getFenberixId(), notify.getTroopsId(), notify.getExpand());
            }
        }
    }

    public void resume() {
        this.paused = false;
    }

}
