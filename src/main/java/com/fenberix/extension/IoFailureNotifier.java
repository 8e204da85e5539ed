/*
 * Pairs a speech-recognition request with the IOException it hit, so running it reports that
 * failure to the request's callback.
 */
package com.fenberix.extension;

import java.io.IOException;

class IoFailureNotifier implements Runnable {

        final YayaLiteIM.SpeechDiscernRequest holder;
        final IOException exception;

        IoFailureNotifier(YayaLiteIM.SpeechDiscernRequest holder, IOException exception) {
            this.holder = holder;
            this.exception = exception;
        }

        @Override
        public void run() {
            // The message passed on is getMessage(), which can be null.
            holder.callback.onSpeechDiscernFail(LiteIm.SpeechDiscernCallback.SPEECH_DISCERN_FAILURE_EXCEPTION, exception.getMessage(), holder.fenberixId);
        }
    }
