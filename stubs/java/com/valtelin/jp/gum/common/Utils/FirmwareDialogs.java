package com.valtelin.jp.gum.common.Utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Stand-in for the maker's shared library class FirmwareDialogs (a singleton): the firmware
 * download progress and the upload progress in percent.
 */
public class FirmwareDialogs {

    private static final FirmwareDialogs INSTANCE = new FirmwareDialogs();

    private ProgressDialog mProgress;
    private boolean mUpload;

    public static FirmwareDialogs getInstance() {
        return INSTANCE;
    }

    public void showDLProgress(Activity activity) {
        closeProgress();
        mProgress = new ProgressDialog(activity);
        mProgress.setMessage("Downloading the firmware...");
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
        mUpload = false;
    }

    /** Shows the upload dialog the first time, then moves its bar to percent (0 to 100); 100 closes it. */
    public void showUPProgress(Activity activity, float percent) {
        if (mProgress == null || !mUpload) {
            closeProgress();
            mProgress = new ProgressDialog(activity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMessage("Updating the firmware...");
            mProgress.setMax(100);
            mProgress.setCancelable(false);
            mProgress.show();
            mUpload = true;
        }
        mProgress.setProgress((int) percent);
        if (percent >= 100) {
            closeProgress();
        }
    }

    public void closeProgress() {
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress = null;
        }
    }
}
