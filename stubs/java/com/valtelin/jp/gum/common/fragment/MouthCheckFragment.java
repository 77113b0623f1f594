// Stand-in for the maker's shared library screen MouthCheckFragment: the attachment's state (connected
// or not, its battery level) and a menu control. With no link it connects the attachment itself.
package com.valtelin.jp.gum.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;

public class MouthCheckFragment extends Fragment implements GumApplication.OnBluetoothListener {
    private OnMenuClickListener mOnMenuClickListener;
    private TextView mStateView;

    public static MouthCheckFragment newInstance(Activity activity) {
        return new MouthCheckFragment();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = Screens.column(getActivity(), "Mouth check");
        Screens.menuButton(column, mOnMenuClickListener);
        mStateView = Screens.text(column, "");
        return Screens.page(column, mOnMenuClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        GumApplication application = (GumApplication) getActivity().getApplication();
        if (application.isConnect()) {
            onConnect(application.getGPAttachment());
        } else {
            mStateView.setText("Connecting to the attachment…");
            application.addBluetoothListener(this);
            application.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((GumApplication) getActivity().getApplication()).removeBluetoothListener(this);
    }

    @Override
    public void onConnect(GPAttachment attachment) {
        mStateView.setText("Attachment connected, battery " + attachment.deviceInfo.batteryLevel + " %");
    }

    @Override
    public void onConnectFail() {
        mStateView.setText("Attachment not connected: it could not be linked");
    }

    @Override
    public void onConnectTimeout() {
        mStateView.setText("Attachment not connected: none answered");
    }

    @Override
    public void onDisableBluetooth() {
        mStateView.setText("Attachment not connected: Bluetooth is off");
    }

    /** The check screen shows the state: it goes on connecting without the offered update. */
    @Override
    public void onFirmwareUpdate(String url, int battery) {
        ((GumApplication) getActivity().getApplication()).debugFirmwareConecct();
    }

    @Override
    public void onUpdateValue(GPAttachment attachment) {
    }

    @Override
    public void onReConnect() {
    }

    @Override
    public void didGetFirmwareUploadResult(float percent) {
    }

    @Override
    public void onFirmwareFail(String errorId) {
    }
}
