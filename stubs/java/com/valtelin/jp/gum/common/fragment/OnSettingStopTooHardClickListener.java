// Stand-in for the maker's shared library interface OnSettingStopTooHardClickListener: the settings screen's rest-time row, written from its callers.
package com.valtelin.jp.gum.common.fragment;

public interface OnSettingStopTooHardClickListener {
    void onSettingStopTooHardClick();
}
