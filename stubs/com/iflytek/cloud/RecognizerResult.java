// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

/** One dictation result, as the cloud sends it. */
public class RecognizerResult {
    private final String result;

    RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
