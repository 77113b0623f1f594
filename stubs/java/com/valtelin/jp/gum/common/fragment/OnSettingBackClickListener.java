// Stand-in for the maker's shared library interface OnSettingBackClickListener: a settings page's back control, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnSettingBackClickListener {
    void onBackClickListener();
}
