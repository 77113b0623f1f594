// Stand-in for the maker's shared library interface OnSettingTermsClickListener: the settings screen's terms row, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnSettingTermsClickListener {
    void onSettingTermsClick();
}
