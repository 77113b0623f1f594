package com.valtelin.jp.gum.common.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valtelin.jp.gum.common.Utils.LogPostUtil;

import java.util.List;

/**
 * Stand-in for the maker's shared library class StopTooHardService: the rest-time rule. When it is
 * enabled (boolean KEY_ENABLE in the default preferences, switched on the settings screen
 * SettingsStopTooHardFragment; off by default), play is refused until REST_MILLIS have passed
 * since the last brushing log that LogPostUtil kept. The remaining time is taken once, when the
 * service is made.
 */
public class StopTooHardService {

    /** Default-preferences key of the enable switch (boolean). */
    public static final String KEY_ENABLE = "stop_too_hard_enable";
    /** The rest time after a brushing: 3 hours. */
    public static final long REST_MILLIS = 3 * 60 * 60 * 1000L;

    private final Context mContext;
    private final long mRemainingMinutes;

    public StopTooHardService(Context context) {
        mContext = context;
        List<LogPostUtil.PostedLog> logs = LogPostUtil.getPostedLogs(context);
        long remaining = 0;
        if (!logs.isEmpty()) {
            long last = logs.get(logs.size() - 1).time;
            remaining = last + REST_MILLIS - System.currentTimeMillis();
        }
        // Whole minutes, rounded up: 30 s left is still "1 minute".
        mRemainingMinutes = remaining > 0 ? (remaining + 59999) / 60000 : 0;
    }

    public boolean isEnable() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(KEY_ENABLE, false);
    }

    public boolean isShowAlert() {
        return mRemainingMinutes > 0;
    }

    public int getRemainingHour() {
        return (int) (mRemainingMinutes / 60);
    }

    public int getRemainingMinutes() {
        return (int) (mRemainingMinutes % 60);
    }
}
