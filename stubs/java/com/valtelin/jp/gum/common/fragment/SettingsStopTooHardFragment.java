// Stand-in for the maker's shared library screen SettingsStopTooHardFragment: the switch of the
// rest-time rule (the default-preferences flag StopTooHardService reads) and a back control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.service.StopTooHardService;

public class SettingsStopTooHardFragment extends Fragment {
    private OnSettingBackClickListener mOnSettingBackClickListener;

    public static SettingsStopTooHardFragment newInstance(Activity activity) {
        return new SettingsStopTooHardFragment();
    }

    public void setOnSettingBackClickListener(OnSettingBackClickListener listener) {
        mOnSettingBackClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Rest time");
        Screens.backButton(column, mOnSettingBackClickListener);
        CheckBox rest = new CheckBox(getActivity());
        rest.setText("Rest before brushing again");
        rest.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(StopTooHardService.KEY_ENABLE, false));
        rest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(StopTooHardService.KEY_ENABLE, isChecked).apply();
            }
        });
        column.addView(rest);
        return Screens.page(column, mOnSettingBackClickListener);
    }
}
