package com.fentero.xf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析讯飞听写的json结果
 */
public class IatResultParser {
    /**
     * The text of one dictation result: the first candidate word (cw[0].w) of each ws entry, in order.
     * A result that isn't such JSON throws JSONException.
     */
    public static String parse(String json) throws JSONException {
        JSONArray ws = new JSONObject(json).getJSONArray("ws");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ws.length(); i++) {
            text.append(ws.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
        }
        return text.toString();
    }
}
