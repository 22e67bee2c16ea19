// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * What the recognizer and the synthesizer share: their parameters, and their callbacks, which run
 * later on the main looper one step at a time, so that a pause or a stop can come between them.
 */
abstract class SpeechEngine {
    /** The error code that onInit reports when the utility was not created for the application. */
    static final int ERROR_NOT_INITIALIZED = 21001;
    static final long STEP_MILLIS = 100;

    final HashMap<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> steps = new ArrayDeque<>();
    /** Whether the steps wait for setHalted(false); a pause in the synthesizer. */
    boolean halted;
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            steps.remove().run();
            schedule();
        }
    };

    SpeechEngine(Context context, InitListener listener) {
        int code = SpeechUtility.isCreatedFor(context) ? 0 : ERROR_NOT_INITIALIZED;
        // A handler of its own, so that clearing the steps leaves it.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(code));
    }

    /** ("params", null) clears every parameter. */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
    }

    void addStep(Runnable step) {
        steps.add(step);
        schedule();
    }

    /** Runs a callback once, before the next step. */
    void post(Runnable callback) {
        handler.post(callback);
    }

    void setHalted(boolean halted) {
        this.halted = halted;
        handler.removeCallbacks(nextStep);
        schedule();
    }

    /** Drops every step and callback still pending. */
    void clearSteps() {
        steps.clear();
        handler.removeCallbacksAndMessages(null);
        halted = false;
    }

    private void schedule() {
        if (!halted && !steps.isEmpty() && !handler.hasCallbacks(nextStep)) {
            handler.postDelayed(nextStep, STEP_MILLIS);
        }
    }
}
