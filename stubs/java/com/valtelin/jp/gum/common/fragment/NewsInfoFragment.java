// Stand-in for the maker's shared library screen NewsInfoFragment: the latest news (api_news_info),
// a control that opens it in the library's notice dialog, and a menu control.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.pojo.info.News;

public class NewsInfoFragment extends Fragment {
    private OnMenuClickListener mOnMenuClickListener;

    public static NewsInfoFragment newInstance(String userAgent, String schemaName, Activity activity) {
        return new NewsInfoFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "News");
        Screens.menuButton(column, mOnMenuClickListener);
        final News news = new News();
        news.parseJson(new SharedPreferenceUtil(getActivity()).get("api_news_info", "-1"));
        if (news.url == null || news.url.equals("")) {
            Screens.text(column, "No news");
        } else {
            Screens.button(column, "Read the latest news", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arg = new Bundle();
                    arg.putString("args_news_url", news.url);
                    arg.putInt("args_news_type", 1);
                    DialogInfo dialogInfo = new DialogInfo();
                    dialogInfo.setArguments(arg);
                    dialogInfo.show(getFragmentManager(), DialogInfo.class.getName());
                }
            });
        }
        return Screens.page(column, mOnMenuClickListener);
    }
}
