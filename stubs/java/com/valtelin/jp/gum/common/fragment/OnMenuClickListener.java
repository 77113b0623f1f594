// Stand-in for the maker's shared library interface OnMenuClickListener: a screen's menu control and
// the side menu's state, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnMenuClickListener {
    boolean IsOpenMenu();

    boolean IsAnimation();

    void onMenuClick();
}
