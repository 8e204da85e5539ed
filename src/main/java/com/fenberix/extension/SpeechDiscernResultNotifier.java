/*
 * Delivers a finished speech-recognition response to the request's callback, choosing success or
 * failure from the response's result code.
 */
package com.fenberix.extension;

import com.fenberix.extension.model.SpeechDiscernResp;

class SpeechDiscernResultNotifier implements Runnable {

        final YayaLiteIM.SpeechDiscernRequest holder;
        final SpeechDiscernResp response;

        SpeechDiscernResultNotifier(YayaLiteIM.SpeechDiscernRequest holder, SpeechDiscernResp response) {
            this.holder = holder;
            this.response = response;
        }

        @Override
        public void run() {
            // getResult() is unboxed here, so it must not be null; result 0 is success, while any
            // other value, say 3, reaches onSpeechDiscernFail as code 3.
            if (0 == response.getResult()) {
                holder.callback.onSpeechDiscernSuccess(response);
            } else {
                holder.callback.onSpeechDiscernFail(response.getResult().intValue(), response.getMsg(), holder.fenberixId);
            }
        }
    }
