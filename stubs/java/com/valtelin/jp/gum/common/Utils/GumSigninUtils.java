package com.valtelin.jp.gum.common.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtelin.jp.gum.common.activity.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's shared library class GumSigninUtils, the sign-in service. A plain
 * stand-in with no server: signed in means a current user is stored (JSON under
 * "api_current_user" in the default preferences, as the sign-in screen stores it). Answers reach
 * the listener after the call has returned (posted on the main looper), as a service's would.
 * With no readable current user, the Activity it was given opens the sign-in screen (TopActivity).
 */
public class GumSigninUtils {

    public enum ERROR_TYPE {
        /** The stored current user could not be read. */
        INVALID_USER
    }

    public interface OnSignin {
        void onSignIn(boolean isSuccess);
        void onSignOut(boolean isSuccess);
        void onError(ERROR_TYPE e);
    }

    private static final String KEY_CURRENT_USER = "api_current_user";

    private final Context mContext;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnSignin mListener;

    public GumSigninUtils(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public GumSigninUtils(Activity activity) {
        this(activity.getApplicationContext(), activity);
    }

    public void onGumApiCallBack(OnSignin listener) {
        mListener = listener;
    }

    /**
     * True when a current user is stored; the same answer goes to onSignIn, or onError when the
     * stored user is unreadable, and then the sign-in screen opens.
     */
    public boolean isSignin() {
        String json = PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_CURRENT_USER, null);
        if (json == null) {
            answer(false, null);
            return false;
        }
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            answer(false, ERROR_TYPE.INVALID_USER);
            return false;
        }
        answer(true, null);
        return true;
    }

    /** Forgets the current user and reports onSignOut(true). */
    public boolean SignOut() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(KEY_CURRENT_USER).commit();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSignOut(true);
                }
            }
        });
        return true;
    }

    private void answer(final boolean signedIn, final ERROR_TYPE error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn && mActivity != null) {
                    mActivity.startActivity(new Intent(mActivity, TopActivity.class));
                }
                if (mListener == null) {
                    return;
                }
                if (error != null) {
                    mListener.onError(error);
                } else {
                    mListener.onSignIn(signedIn);
                }
            }
        });
    }
}
