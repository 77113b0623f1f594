// Stand-in for the maker's shared library screen BrushChengeFragment: how often the brush head has
// been used (api_brush_chenge), the advice to change it from 30 uses on, and a menu control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.pojo.info.BrushChenge;

public class BrushChengeFragment extends Fragment {
    private OnMenuClickListener mOnMenuClickListener;

    public static BrushChengeFragment newInstance(String userAgent, String schemaName, Activity activity) {
        return new BrushChengeFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Brush head");
        Screens.menuButton(column, mOnMenuClickListener);
        BrushChenge brushChenge = new BrushChenge();
        brushChenge.parseJson(new SharedPreferenceUtil(getActivity()).get("api_brush_chenge", "-1"));
        Screens.text(column, "Used " + brushChenge.cnt + " times"
                + (brushChenge.cnt >= 30 ? ": time to change the brush head" : ""));
        return Screens.page(column, mOnMenuClickListener);
    }
}
