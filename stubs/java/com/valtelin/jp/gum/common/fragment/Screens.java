// Part of the stand-in for the maker's shared library screens: the plain views (a column of texts and
// buttons, built in code) that the stand-in screens of this package show. As on the app's own home
// screen, while the side menu is open and still, a tap on a page only closes the menu.
package com.valtelin.jp.gum.common.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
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

    /** The page of a screen handed the side menu's listener (an OnMenuClickListener), or null. */
    static View page(LinearLayout column, final Object menu) {
        ScrollView page = new ScrollView(column.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return menuOpen(menu) || super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!menuOpen(menu)) {
                    return super.onTouchEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((OnMenuClickListener) menu).onMenuClick();
                }
                return true;
            }
        };
        page.setBackgroundColor(Color.WHITE);
        page.addView(column);
        return page;
    }

    private static boolean menuOpen(Object menu) {
        return menu instanceof OnMenuClickListener && ((OnMenuClickListener) menu).IsOpenMenu()
                && !((OnMenuClickListener) menu).IsAnimation();
    }

    static TextView text(LinearLayout column, String text) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(18);
        column.addView(view);
        return view;
    }

    /** The screen's control that opens and closes the side menu. */
    static void menuButton(LinearLayout column, final OnMenuClickListener listener) {
        button(column, "Menu", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick();
            }
        });
    }

    /** A settings page's control back to the settings list. */
    static void backButton(LinearLayout column, final OnSettingBackClickListener listener) {
        button(column, "Back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClickListener();
            }
        });
    }

    static Button button(LinearLayout column, String label, View.OnClickListener listener) {
        Button button = new Button(column.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        column.addView(button);
        return button;
    }
}
