// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's start: engines can be created only for the application that it was created with. */
public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context application;

    private SpeechUtility(Context application) {
        this.application = application;
    }

    /** params is the SDK's "appid=..." string; the stand-in takes it as given. */
    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext());
        return utility;
    }

    static boolean isCreatedFor(Context context) {
        return utility != null && utility.application == context.getApplicationContext();
    }
}
