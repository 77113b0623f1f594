// Stand-in for the maker's shared library screen SettingsFragment: the settings list (account, rest
// time, terms, version) and a menu control, each row calling the listener set for it.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SettingsFragment extends Fragment {
    private OnMenuClickListener mOnMenuClickListener;
    private OnSettingAccountClickListener mOnAccountClickListener;
    private OnSettingStopTooHardClickListener mOnStopTooHardClickListener;
    private OnSettingTermsClickListener mOnTermsClickListener;
    private OnSettingVersionClickListener mOnVersionClickListener;

    public static SettingsFragment newInstance(String schemaName, Activity activity) {
        return new SettingsFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    public void setOnSettingAccountClickListener(OnSettingAccountClickListener listener) {
        mOnAccountClickListener = listener;
    }

    public void setOnSettingStopTooHardClickListener(OnSettingStopTooHardClickListener listener) {
        mOnStopTooHardClickListener = listener;
    }

    public void setOnSettingTermsClickListener(OnSettingTermsClickListener listener) {
        mOnTermsClickListener = listener;
    }

    public void setOnSettingVersionClickListener(OnSettingVersionClickListener listener) {
        mOnVersionClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Settings");
        Screens.menuButton(column, mOnMenuClickListener);
        Screens.button(column, "Account", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnAccountClickListener.onSettingAccountClick();
            }
        });
        Screens.button(column, "Rest time", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnStopTooHardClickListener.onSettingStopTooHardClick();
            }
        });
        Screens.button(column, "Terms of use", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnTermsClickListener.onSettingTermsClick();
            }
        });
        Screens.button(column, "Version", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnVersionClickListener.onSettingVersionClick();
            }
        });
        return Screens.page(column, mOnMenuClickListener);
    }
}
