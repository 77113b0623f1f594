// Stand-in for the maker's shared library screen SettingsAccountFragment: the signed-in account's
// name, a control to switch to another account signed in here (AccountListViewActivity, started
// through the activity, which hands the result back to onActivityResult) and a back control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.activity.AccountListViewActivity;
import com.valtelin.jp.gum.common.pojo.user.info.User;

public class SettingsAccountFragment extends Fragment {
    static final int REQUEST_ACCOUNT = 7;
    private OnSettingBackClickListener mOnSettingBackClickListener;
    private TextView mNameView;

    public static SettingsAccountFragment newInstance(String userAgent, String schemaName, Activity activity) {
        return new SettingsAccountFragment();
    }

    public void setOnSettingBackClickListener(OnSettingBackClickListener listener) {
        mOnSettingBackClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Account");
        Screens.backButton(column, mOnSettingBackClickListener);
        mNameView = Screens.text(column, "");
        showName();
        Screens.button(column, "Switch account", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), AccountListViewActivity.class),
                        REQUEST_ACCOUNT);
            }
        });
        return Screens.page(column, mOnSettingBackClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK) {
            showName();
        }
    }

    private void showName() {
        User user = new User();
        user.parseJson(new SharedPreferenceUtil(getActivity()).get("api_current_user", "-1"));
        mNameView.setText("Signed in as " + user.name);
    }
}
