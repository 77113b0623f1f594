package com.valtelin.jp.gum.common.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the maker's shared library class BluetoothDialogs (a singleton): the connect
 * progress, the connect-failed alert (Reconnect / Cancel) and the Bluetooth-off dialog.
 */
public class BluetoothDialogs {

    public interface OnBluetoothDialogListener {
        void onReconnect();
        void onCancel();
    }

    private static final BluetoothDialogs INSTANCE = new BluetoothDialogs();

    private ProgressDialog mProgress;
    private AlertDialog mFailAlert;

    public static BluetoothDialogs getInstance() {
        return INSTANCE;
    }

    public void showProgress(Activity activity) {
        closeProgress(activity);
        mProgress = new ProgressDialog(activity);
        mProgress.setMessage("Connecting to the attachment...");
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    public void closeProgress(Activity activity) {
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress = null;
        }
    }

    public void showFailAlert(Activity activity, final OnBluetoothDialogListener listener) {
        closeFailAlert();
        mFailAlert = new AlertDialog.Builder(activity)
                .setMessage("Could not connect to the attachment.")
                .setCancelable(false)
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFailAlert = null;
                        listener.onReconnect();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFailAlert = null;
                        listener.onCancel();
                    }
                })
                .show();
    }

    public void closeFailAlert() {
        if (mFailAlert != null) {
            if (mFailAlert.isShowing()) {
                mFailAlert.dismiss();
            }
            mFailAlert = null;
        }
    }

    public void showDisableBluetoothDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Bluetooth is off. Turn Bluetooth on to use the attachment.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
