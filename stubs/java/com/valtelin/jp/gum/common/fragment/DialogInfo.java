package com.valtelin.jp.gum.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the maker's shared library dialog DialogInfo: shows the notice page at the
 * argument args_news_url; args_news_type 0 is an important notice, 1 news.
 */
public class DialogInfo extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        WebView page = new WebView(getActivity());
        page.loadUrl(args.getString("args_news_url"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("args_news_type") == 0 ? "Important notice" : "News")
                .setView(page)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
