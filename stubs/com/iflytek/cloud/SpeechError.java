// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

/** An error that an engine reports to its listener. */
public class SpeechError extends Exception {
    private final int errorCode;

    SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
