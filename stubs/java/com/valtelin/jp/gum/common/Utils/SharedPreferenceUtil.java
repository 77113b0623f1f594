package com.valtelin.jp.gum.common.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the maker's shared library class SharedPreferenceUtil: string values kept in the
 * app's default shared preferences (the app stores JSON under api_current_user, api_user_info,
 * api_news_info and strings under api_news_unread_count, api_brush_chenge).
 */
public class SharedPreferenceUtil {
    private final SharedPreferences mPreferences;

    public SharedPreferenceUtil(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void set(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }
}
