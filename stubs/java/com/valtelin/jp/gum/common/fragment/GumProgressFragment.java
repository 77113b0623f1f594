package com.valtelin.jp.gum.common.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for the maker's shared library dialog GumProgressFragment: a spinning progress dialog
 * with a title. isShowing is true from show() until it is dismissed; setTitle may come before the
 * dialog exists.
 */
public class GumProgressFragment extends DialogFragment {

    private String mTitle;
    private boolean mShowing;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(mTitle);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mShowing = true;
        super.show(manager, tag);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(title);
        }
    }

    /** Closes it if it is showing; the work that ends a loading may finish after the screen was left. */
    @Override
    public void dismiss() {
        if (mShowing) {
            mShowing = false;
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mShowing = false;
        super.onDismiss(dialog);
    }
}
