// Stand-in for the maker's shared library screen SettingsVersionFragment: the app's version (from the
// package manager) and a back control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SettingsVersionFragment extends Fragment {
    private OnSettingBackClickListener mOnSettingBackClickListener;

    public static SettingsVersionFragment newInstance(Activity activity) {
        return new SettingsVersionFragment();
    }

    public void setOnSettingBackClickListener(OnSettingBackClickListener listener) {
        mOnSettingBackClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Version");
        Screens.backButton(column, mOnSettingBackClickListener);
        String version;
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        Screens.text(column, "Version " + version);
        return Screens.page(column, mOnSettingBackClickListener);
    }
}
