package com.valtelin.jp.gum.common.pojo.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's shared library class BrushChenge (the brush-change count as JSON
 * {"cnt":12}). parseJson leaves 0 for "-1" or bad input.
 */
public class BrushChenge {
    public int cnt = 0;

    public void parseJson(String json) {
        try {
            cnt = new JSONObject(json).optInt("cnt", 0);
        } catch (JSONException e) {
            cnt = 0;
        }
    }
}
