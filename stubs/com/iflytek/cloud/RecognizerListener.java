// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

import android.os.Bundle;

/** What a dictation session tells its caller. */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
