/*
 * Reports a speech-recognition request as failed, using the null-response code, the fixed message
 * "null response" and the request's fenberixId.
 */
package com.fenberix.extension;

class NullResponseNotifier implements Runnable {

        final YayaLiteIM.SpeechDiscernRequest holder;

        NullResponseNotifier(YayaLiteIM.SpeechDiscernRequest holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            holder.callback.onSpeechDiscernFail(LiteIm.SpeechDiscernCallback.SPEECH_DISCERN_NULL_RESPONSE_EXCEPTION, "null response", holder.fenberixId);
        }
    }
