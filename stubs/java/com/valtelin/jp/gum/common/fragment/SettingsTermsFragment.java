// Stand-in for the maker's shared library screen SettingsTermsFragment: the terms of use page (the
// maker's server holds the real text) and a back control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SettingsTermsFragment extends Fragment {
    private OnSettingBackClickListener mOnSettingBackClickListener;

    public static SettingsTermsFragment newInstance(String userAgent, String schemaName, Activity activity) {
        return new SettingsTermsFragment();
    }

    public void setOnSettingBackClickListener(OnSettingBackClickListener listener) {
        mOnSettingBackClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Terms of use");
        Screens.backButton(column, mOnSettingBackClickListener);
        Screens.text(column, "The terms of use are published by the maker; this build shows no copy of them.");
        return Screens.page(column, mOnSettingBackClickListener);
    }
}
