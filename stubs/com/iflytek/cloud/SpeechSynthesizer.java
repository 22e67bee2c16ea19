// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

import android.content.Context;

/** Speaks a text: buffers it, then reports each character as it is spoken. */
public class SpeechSynthesizer extends SpeechEngine {
    /** What startSpeaking returns for a text with nothing to speak. */
    static final int ERROR_EMPTY_TEXT = 20009;

    private SynthesizerListener listener;
    private boolean speaking;

    private SpeechSynthesizer(Context context, InitListener listener) {
        super(context, listener);
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        if (text == null || text.isEmpty()) {
            return ERROR_EMPTY_TEXT;
        }
        stopSpeaking();
        this.listener = listener;
        speaking = true;
        int length = text.length();
        String info = "voice_name=" + parameters.get("voice_name");
        addStep(() -> listener.onBufferProgress(100, 0, length, info));
        addStep(listener::onSpeakBegin);
        for (int i = 0; i < length; i++) {
            int position = i;
            addStep(() -> listener.onSpeakProgress((position + 1) * 100 / length, position, position + 1));
        }
        addStep(() -> {
            speaking = false;
            listener.onCompleted(null);
        });
        return 0;
    }

    public void pauseSpeaking() {
        if (speaking && !halted) {
            setHalted(true);
            post(listener::onSpeakPaused);
        }
    }

    public void resumeSpeaking() {
        if (halted) {
            post(listener::onSpeakResumed);
            setHalted(false);
        }
    }

    public void stopSpeaking() {
        clearSteps();
        speaking = false;
    }

    public void destroy() {
        stopSpeaking();
    }
}
