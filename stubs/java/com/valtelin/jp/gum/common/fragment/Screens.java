// Part of the stand-in for the maker's shared library screens: the plain views (a column of texts and
// buttons, built in code) that the stand-in screens of this package show.
package com.valtelin.jp.gum.common.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Screens {
    private Screens() {
    }

    /** A white page holding a column with the title on top; add rows to the returned column. */
    static LinearLayout column(Context context, String title) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        column.setBackgroundColor(Color.WHITE);
        column.setClickable(true);
        text(column, title).setTextSize(24);
        return column;
    }

    static View page(LinearLayout column) {
        ScrollView page = new ScrollView(column.getContext());
        page.setBackgroundColor(Color.WHITE);
        page.addView(column);
        return page;
    }

    static TextView text(LinearLayout column, String text) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(18);
        column.addView(view);
        return view;
    }

    static Button button(LinearLayout column, String label, View.OnClickListener listener) {
        Button button = new Button(column.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        column.addView(button);
        return button;
    }
}
