package com.valtelin.jp.gum.common.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Stand-in for the maker's shared library class Utils: user agent, display helpers, the library's
 * alerts by message id, the first-run tutorial flags and opening the maker's other apps.
 */
public class Utils {

    /** The maker's other apps that the side menu opens. */
    public enum AppType {
        NEWS("com.valtelin.jp.gumnews"),
        MONSTER("com.valtelin.jp.gummonster");

        final String packageName;

        AppType(String packageName) {
            this.packageName = packageName;
        }
    }

    public static String getBandUserAgent(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return "GumBand/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static Point overrideGetSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The library's message for an alert id; ids it does not know show as an error with that code. */
    static String alertMessage(String id) {
        switch (id) {
            case "9": return "A new firmware is available for the attachment. Update it now?";
            case "10": return "The attachment's battery is too low to update the firmware. Please charge it and try again.";
            case "11": return "The last firmware update did not finish. Please update the firmware again.";
            case "12": return "The firmware could not be downloaded.";
            case "13": return "The firmware update failed: the firmware file could not be read.";
            case "14": return "The firmware update failed: the file is not a firmware for this attachment.";
            case "201": return "The movie has been saved.";
            case "202": return "The movie could not be saved.";
            default: return "An error occurred. (code " + id + ")";
        }
    }

    /** An alert with the message for id, OK to ok and, when cancel is given, a Cancel button. */
    public static void makeAlert(Activity activity, String id, DialogInterface.OnClickListener ok,
                                 DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(alertMessage(id))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, ok);
        if (cancel != null) {
            builder.setNegativeButton(android.R.string.cancel, cancel);
        }
        builder.show();
    }

    public static void makeLogOutAlert(Activity activity, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(activity)
                .setMessage("Log out?")
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** False the first time (the offer is recorded then), true afterwards. */
    public static boolean isTutorialHome(Context context) {
        return offered(context, "tutorial_home_offered");
    }

    public static boolean isTutorialFree(Context context) {
        return offered(context, "tutorial_free_offered");
    }

    private static boolean offered(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean offered = preferences.getBoolean(key, false);
        if (!offered) {
            preferences.edit().putBoolean(key, true).commit();
        }
        return offered;
    }

    /** Opens the other app by its launch intent, or its store page when it is not installed. */
    public static void AnatherAppStart(AppType type, Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(type.packageName);
        if (launch != null) {
            activity.startActivity(launch);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + type.packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + type.packageName)));
        }
    }
}
