// Stand-in for the maker's shared library interface OnSettingVersionClickListener: the settings screen's version row, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnSettingVersionClickListener {
    void onSettingVersionClick();
}
