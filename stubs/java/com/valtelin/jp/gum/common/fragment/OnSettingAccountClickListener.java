// Stand-in for the maker's shared library interface OnSettingAccountClickListener: the settings screen's account row, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnSettingAccountClickListener {
    void onSettingAccountClick();
}
