package com.valtelin.jp.gum.common.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's shared library class LogPostUtil, which posts a finished brushing log
 * to the maker's server. There is no server here: the log is kept on this machine instead, as a
 * JSON array in the default preferences under KEY_LOGS, and the callback answers after logPost
 * has returned (posted on the main looper), as a server's answer would.
 *
 * Read the kept logs back with {@link #getPostedLogs(Context)} (oldest first); the library's
 * MouthLogFragment lists them and StopTooHardService takes the rest time from the last one.
 */
public class LogPostUtil {

    public interface OnLogPostFinish {
        void success(String result);
        void failed(String result);
    }

    /** One kept log: when it was posted (ms since the epoch), its quality and the type posted. */
    public static class PostedLog {
        public final long time;
        public final int quality;
        public final int type;

        PostedLog(long time, int quality, int type) {
            this.time = time;
            this.quality = quality;
            this.type = type;
        }
    }

    static final String KEY_LOGS = "log_post_util_logs";

    private final SharedPreferences mPreferences;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnLogPostFinish mCallbacks;

    public LogPostUtil(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCallbacks(OnLogPostFinish callbacks) {
        mCallbacks = callbacks;
    }

    public void logPost(GPAttachmentLogger logger, int type) {
        String answer;
        boolean ok = false;
        if (logger == null) {
            answer = "no log to post";
        } else {
            try {
                JSONObject entry = new JSONObject()
                        .put("time", System.currentTimeMillis())
                        .put("quality", logger.brushing_quality_value)
                        .put("type", type);
                JSONArray logs = new JSONArray(mPreferences.getString(KEY_LOGS, "[]"));
                logs.put(entry);
                ok = mPreferences.edit().putString(KEY_LOGS, logs.toString()).commit();
                answer = ok ? entry.toString() : "could not keep the log";
            } catch (JSONException e) {
                answer = e.getMessage();
            }
        }
        final boolean success = ok;
        final String result = answer;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks == null) {
                    return;
                }
                if (success) {
                    mCallbacks.success(result);
                } else {
                    mCallbacks.failed(result);
                }
            }
        });
    }

    /** The logs kept by logPost on this machine, oldest first. */
    public static List<PostedLog> getPostedLogs(Context context) {
        List<PostedLog> list = new ArrayList<PostedLog>();
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LOGS, "[]");
        try {
            JSONArray logs = new JSONArray(json);
            for (int i = 0; i < logs.length(); i++) {
                JSONObject o = logs.getJSONObject(i);
                list.add(new PostedLog(o.getLong("time"), o.getInt("quality"), o.getInt("type")));
            }
        } catch (JSONException e) {
            L.e("LogPostUtil: unreadable kept logs: " + e.getMessage());
        }
        return list;
    }
}
