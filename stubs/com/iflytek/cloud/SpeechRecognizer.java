// Stand-in for the iFlytek MSC SDK, a client of iFlytek's cloud speech service: not served anywhere here.
package com.iflytek.cloud;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dictation. The microphone is the system property "microphone": the phrases it hears, separated
 * by spaces, one a step; each phrase heard becomes one result.
 */
public class SpeechRecognizer extends SpeechEngine {
    /** The error code of a session in which nothing was heard. */
    static final int ERROR_NO_MATCH = 10118;

    private final ArrayList<String> heard = new ArrayList<>();
    private RecognizerListener listener;
    private boolean capturing;

    private SpeechRecognizer(Context context, InitListener listener) {
        super(context, listener);
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(context, listener);
    }

    public int startListening(RecognizerListener listener) {
        cancel();
        this.listener = listener;
        capturing = true;
        addStep(listener::onBeginOfSpeech);
        for (String phrase : System.getProperty("microphone", "").trim().split("\\s+")) {
            if (!phrase.isEmpty()) {
                addStep(() -> {
                    heard.add(phrase);
                    listener.onVolumeChanged(Math.min(30, phrase.length() * 5), phrase.getBytes(StandardCharsets.UTF_8));
                });
            }
        }
        addStep(this::stopListening);
        return 0;
    }

    /** Ends the capture: what was not heard yet is dropped, the results of what was follow. */
    public void stopListening() {
        if (!capturing) {
            return;
        }
        capturing = false;
        clearSteps();
        RecognizerListener listener = this.listener;
        addStep(listener::onEndOfSpeech);
        if (heard.isEmpty()) {
            addStep(() -> listener.onError(new SpeechError(ERROR_NO_MATCH, "no speech heard")));
        }
        for (int i = 0; i < heard.size(); i++) {
            boolean last = i == heard.size() - 1;
            String result = result(i + 1, last, heard.get(i));
            addStep(() -> listener.onResult(new RecognizerResult(result), last));
        }
    }

    /** Drops the session and all that is pending. */
    public void cancel() {
        capturing = false;
        heard.clear();
        clearSteps();
    }

    public void destroy() {
        cancel();
    }

    /** The dictation JSON result of one phrase. */
    private static String result(int sn, boolean last, String phrase) {
        try {
            JSONArray cw = new JSONArray().put(new JSONObject().put("w", phrase));
            JSONArray ws = new JSONArray().put(new JSONObject().put("cw", cw));
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
