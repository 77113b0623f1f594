package com.valtelin.jp.gum.common.pojo.user.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's shared library class Info (the user info the server sends, JSON
 * {"result":{"infoImportantUrl":"..."}}). parseJson leaves an empty result for "-1" or bad input.
 */
public class Info {
    public Result result = new Result();

    public static class Result {
        public String infoImportantUrl = "";
    }

    public void parseJson(String json) {
        result = new Result();
        try {
            JSONObject r = new JSONObject(json).optJSONObject("result");
            if (r != null) {
                result.infoImportantUrl = r.optString("infoImportantUrl", "");
            }
        } catch (JSONException e) {
            // bad input: keep the empty result
        }
    }

    public String asJsonString() {
        try {
            return new JSONObject().put("result",
                    new JSONObject().put("infoImportantUrl", result.infoImportantUrl)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
