package com.valtelin.jp.gum.common.pojo.user.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's shared library class User (the signed-in user as JSON, e.g.
 * {"name":"Taro","icon":"","idUser":1}). parseJson leaves empty values for "-1" or bad input.
 */
public class User {
    public String name = "";
    public String icon = "";
    public int idUser = 0;

    public void parseJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            name = o.optString("name", "");
            icon = o.optString("icon", "");
            idUser = o.optInt("idUser", 0);
        } catch (JSONException e) {
            name = "";
            icon = "";
            idUser = 0;
        }
    }

    public String asJsonString() {
        try {
            return new JSONObject().put("name", name).put("icon", icon).put("idUser", idUser).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
