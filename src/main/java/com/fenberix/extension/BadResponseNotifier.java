/*
 * Reports a speech-recognition request as failed, using the error-response code, the fixed message
 * "bad response" and the request's fenberixId.
 */
package com.fenberix.extension;

class BadResponseNotifier implements Runnable {

        final YayaLiteIM.SpeechDiscernRequest holder;

        BadResponseNotifier(YayaLiteIM.SpeechDiscernRequest holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            holder.callback.onSpeechDiscernFail(LiteIm.SpeechDiscernCallback.SPEECH_DISCERN_ERROR_RESPONSE_EXCEPTION, "bad response", holder.fenberixId);
        }
    }
