package com.valtelin.jp.gum.common.Utils;

import android.util.Log;

/**
 * Stand-in for the maker's shared library class L (log shorthand): each level goes to
 * android.util.Log under one tag.
 */
public class L {
    private static final String TAG = "GumBand";

    public static void d(String msg) { Log.d(TAG, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
    public static void v(String msg) { Log.v(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
}
