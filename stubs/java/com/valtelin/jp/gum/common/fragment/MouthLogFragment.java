// Stand-in for the maker's shared library screen MouthLogFragment: the brushing logs (the ones
// LogPostUtil kept on this machine), newest first, and a menu control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.Utils.LogPostUtil;

import java.util.List;

public class MouthLogFragment extends Fragment {
    private OnMenuClickListener mOnMenuClickListener;

    public static MouthLogFragment newInstance(String userAgent, String schemaName, Activity activity) {
        return new MouthLogFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Brushing log");
        Screens.menuButton(column, mOnMenuClickListener);
        List<LogPostUtil.PostedLog> logs = LogPostUtil.getPostedLogs(getActivity());
        if (logs.isEmpty()) {
            Screens.text(column, "No brushing yet");
        }
        for (int i = logs.size() - 1; i >= 0; i--) {
            Screens.text(column, DateFormat.format("yyyy-MM-dd kk:mm", logs.get(i).time)
                    + "  quality " + logs.get(i).quality);
        }
        return Screens.page(column, mOnMenuClickListener);
    }
}
