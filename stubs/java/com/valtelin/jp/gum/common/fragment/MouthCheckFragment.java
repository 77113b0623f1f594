// Stand-in for the maker's shared library screen MouthCheckFragment: the attachment's state (connected
// or not, its battery level) and a menu control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.application.GumApplication;

public class MouthCheckFragment extends Fragment {
    private OnMenuClickListener mOnMenuClickListener;

    public static MouthCheckFragment newInstance(Activity activity) {
        return new MouthCheckFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Mouth check");
        Screens.button(column, "Menu", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnMenuClickListener.onMenuClick();
            }
        });
        GumApplication application = (GumApplication) getActivity().getApplication();
        if (application.isConnect()) {
            Screens.text(column, "Attachment connected, battery "
                    + application.getGPAttachment().deviceInfo.batteryLevel + " %");
        } else {
            Screens.text(column, "Attachment not connected");
        }
        return Screens.page(column);
    }
}
