package com.valtelin.jp.mouthband.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.pojo.Song;
import com.valtelin.jp.mouthband.service.SelectSongService;

import java.util.ArrayList;

/**
 * Song list: one row per Song.SongEnum value, each run by its own SelectSongService. Selecting a
 * row clears the others, and deciding on one opens PlayFragment with the built-in song of that id.
 * The attachment is connected while the list is shown and disconnected when it is left.
 */
public class SelectSongFragment extends Fragment implements SelectSongService.OnSelectSong, SelectSongService.OnDecideSong, HomeActivity.OnDeviceListener {
    private static HomeActivity mParentActivity;
    private ArrayList<SelectSongService> mSelectSongServiceArrayList = new ArrayList<SelectSongService>();
    // -1 until the first selection
    private int mSelectedSong = -1;

    public static SelectSongFragment newInstance(final HomeActivity activity) {
        final SelectSongFragment f = new SelectSongFragment();
        f.setArguments(new Bundle());
        mParentActivity = activity;
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_song, container, false);
        mSelectSongServiceArrayList = new ArrayList<>();
        rootView.findViewById(R.id.select_song_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SelectSongService ss : mSelectSongServiceArrayList) {
                    ss.resetAll();
                }
                mParentActivity.getFragmentManager().popBackStack();
            }
        });
        final LinearLayout songArea = (LinearLayout) rootView.findViewById(R.id.song_area);
        for (Song.SongEnum se : Song.SongEnum.values()) {
            SelectSongService selectSongService = new SelectSongService(mParentActivity);
            songArea.addView(selectSongService.createView(container, se.newInstanceSong()));
            selectSongService.setOnSelectSong(this);
            selectSongService.setOnDecideSong(this);
            mSelectSongServiceArrayList.add(selectSongService);
        }
        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mParentActivity = (HomeActivity) activity;
    }

    @Override
    public void onSelectSongListener(int selected) {
        // As in FreeSelectFragment: the first selection is only recorded, every later one stops
        // the other rows.
        if (mSelectedSong == -1) {
            mSelectedSong = selected;
        } else {
            for (SelectSongService ss : mSelectSongServiceArrayList) {
                if (ss.getSong().id != selected) {
                    ss.resetAll();
                }
            }
        }
    }

    @Override
    public void onDecideSongListener(int selected) {
        L.d("decide song:" + selected);
        for (SelectSongService ss : mSelectSongServiceArrayList) {
            ss.resetAll();
        }
        // An empty path means the built-in song of this id.
        PlayFragment f = PlayFragment.newInstance(mParentActivity, selected, "");
        mParentActivity.getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit
                        , R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                .replace(R.id.main_container, f, PlayFragment.class.getName())
                .addToBackStack(PlayFragment.class.getName()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        GumApplication application = (GumApplication) mParentActivity.getApplication();
        // After a firmware failure, connecting waits for the alert's button.
        if (application.IsFirmwareFail()) {
            FirmwareDialogs.getInstance().closeProgress();
            Utils.makeAlert(mParentActivity, "11", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mParentActivity.bluetoothConnect();
                }
            }, null);
        } else {
            mParentActivity.bluetoothConnect();
        }
        mParentActivity.setReconnect(true);
        mParentActivity.addDeviceListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening and turn reconnect off first, so the disconnect is not answered with a
        // reconnect.
        mParentActivity.removeDeviceListener(this);
        BluetoothDialogs.getInstance().closeFailAlert();
        mParentActivity.setReconnect(false);
        mParentActivity.disconnect();
    }

    @Override
    public void onConnectFail() {
    }

    @Override
    public void onConnectTimeout() {
    }

    @Override
    public void onConnect(GPAttachment gpa) {
    }

    @Override
    public void onUpdateValue(GPAttachment gpa) {
    }

    @Override
    public void onReConnect() {
    }

    @Override
    public void onDialogCancel() {
        mParentActivity.removeDeviceListener(this);
        mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
    }
}
