package com.valtelin.jp.gum.common.pojo.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's shared library class News (the latest news as JSON {"url":"..."}).
 * parseJson leaves an empty url for "-1" or bad input.
 */
public class News {
    public String url = "";

    public void parseJson(String json) {
        try {
            url = new JSONObject(json).optString("url", "");
        } catch (JSONException e) {
            url = "";
        }
    }

    public String asJsonString() {
        try {
            return new JSONObject().put("url", url).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
