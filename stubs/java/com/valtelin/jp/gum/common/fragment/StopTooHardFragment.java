package com.valtelin.jp.gum.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Locale;

/**
 * Stand-in for the maker's shared library dialog StopTooHardFragment: tells how long to rest
 * before playing again (setTime before show).
 */
public class StopTooHardFragment extends DialogFragment {

    public void setTime(int hours, int minutes) {
        Bundle args = new Bundle();
        args.putInt("hours", hours);
        args.putInt("minutes", minutes);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = String.format(Locale.US,
                "Brushing too often is hard on your gums. Please rest %d h %d min before playing again.",
                args.getInt("hours"), args.getInt("minutes"));
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
