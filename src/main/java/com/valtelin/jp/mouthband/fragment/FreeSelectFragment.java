/*
 * Shows one selectable row per Instrument.InstrumentEnum value, each row built and owned by its
 * own FreeSelectService that reports back through the select and decide callbacks. The list of
 * services is shared state: select callbacks reset every row except the chosen one, and the decide
 * callback resets all rows and moves to a FreeFragment for the chosen id. While resumed, the
 * fragment asks the parent HomeActivity to connect, turns reconnect on and listens for device
 * events; onPause undoes all of this and disconnects. The parent activity is kept in a static
 * field set by the factory and again on attach.
 */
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
import com.valtelin.jp.gum.common.fragment.OnMenuClickListener;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.pojo.Instrument;
import com.valtelin.jp.mouthband.service.FreeSelectService;

import java.util.ArrayList;

public class FreeSelectFragment extends Fragment implements FreeSelectService.OnSelectSong,FreeSelectService.OnDecideSong,HomeActivity.OnDeviceListener {
    private OnMenuClickListener mOnMenuClickListener;
    private ImageView mSelectSongButton;
    /**
     * One service per instrument row, in enum order; it is rebuilt in onCreateView and walked
     * whenever rows must be reset.
     */
    private ArrayList<FreeSelectService> mSelectSongServiceArrayList = new ArrayList<FreeSelectService>();
    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.mOnMenuClickListener = onMenuClickListener;
    }

    /**
     * Static, so it is shared by every instance; newInstance and onAttach both assign it, and the
     * last assignment is the one all callbacks use.
     */
    private static HomeActivity mParentActivity;
    /**
     * -1 means no selection has been seen yet; only the first onSelectSongListener call stores a
     * value here.
     */
    private int mSelectedSong = -1;
    // ARGS name
    private static final String ARGS_MENU = "args_menu";
    /**
     * Read from the ARGS_MENU argument in onCreate; newInstance puts no such key in its bundle, so
     * the false default applies there.
     */
    private boolean isMenu = false;

    /**
     * Fragment factory
     *
     * @param activity Parent Activity
     * @return FreeSelectFragment
     */
    public static FreeSelectFragment newInstance(final HomeActivity activity) {
        final FreeSelectFragment f = new FreeSelectFragment();
        final Bundle b = new Bundle();
        f.setArguments(b);
        mParentActivity = activity;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isMenu = getArguments().getBoolean(ARGS_MENU, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_select_free, container, false);
        // A fresh list for each new view, so rows from an earlier view are not reset or iterated
        // alongside the new ones.
        mSelectSongServiceArrayList = new ArrayList<>();
        if (rootView != null) {
            final ImageView backButton = (ImageView) rootView.findViewById(R.id.select_song_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is reset before the pop, so no row is left in a selected state
                    // when leaving.
                    for (FreeSelectService vs : mSelectSongServiceArrayList) {
                        vs.resetAll();
                    }
                    mParentActivity.getFragmentManager().popBackStack();
                }
            });
            final LinearLayout song_area = (LinearLayout) rootView.findViewById(R.id.song_area);

            for (Instrument.InstrumentEnum se : Instrument.InstrumentEnum.values()) {
                Instrument s = se.newInstanceInstrument();
                FreeSelectService selectSongService = new FreeSelectService(mParentActivity);
                // The container is passed to createView as the parent, but the returned row is
                // added to song_area.
                song_area.addView(selectSongService.createView(container, s));
                selectSongService.setOnSelectSong(this);
                selectSongService.setOnDecideSong(this);
                mSelectSongServiceArrayList.add(selectSongService);
            }
        }
        return rootView;
    }

    /* ----------------------------------------------
        Fragment
     ---------------------------------------------- */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        mParentActivity = (HomeActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /* ----------------------------------------------
        OnSelectSong interface
     ---------------------------------------------- */
    @Override
    public void onSelectSongListener(int selected) {
        // The first call only records the id. Each later call resets every row whose instrument id
        // differs from the selected one. Example: selected=2 first just stores 2; then selected=5
        // resets all rows except the one with id 5.
        if(mSelectedSong == -1){
            mSelectedSong=selected;
        }else{
            for (FreeSelectService vs : mSelectSongServiceArrayList) {
                if(vs.getInstrument().id!=selected) {
                    vs.resetAll();
                }
            }
        }

    }

    @Override
    public void onDecideSongListener(int selected) {
        L.d("naga:" + selected);
        // All rows are reset, including the chosen one, before the screen is replaced.
        for (FreeSelectService vs : mSelectSongServiceArrayList) {
            vs.resetAll();
        }

        FreeFragment f = FreeFragment.newInstance(mParentActivity,selected);
        // Replaces main_container and is added to the back stack under FreeFragment's class name,
        // so Back returns here; the four animations cover entering, exiting and the reverse pop.
        mParentActivity.getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit
                        , R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                .replace(R.id.main_container, f, FreeFragment.class.getName())
                    .addToBackStack(FreeFragment.class.getName()).commit();
    }

    @Override
    public void onPause() {
        super.onPause();

        L.d("onPause");


        // Undoes onResume: the device listener is removed, the failure alert is closed and
        // reconnect is turned off before the disconnect is requested.
        mParentActivity.removeDeviceListener(this);

        BluetoothDialogs.getInstance().closeFailAlert();
        mParentActivity.setReconnect(false);
        mParentActivity.disconnect();


    }
    @Override
    public void onStop() {
        super.onStop();

        L.d("onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("onDestroy");

    }

    @Override
    public void onResume() {
        super.onResume();

        L.d("onResume");
        GumApplication application = (GumApplication) mParentActivity.getApplication();
        // On a firmware failure, the firmware progress is closed and an alert is shown whose
        // button starts bluetoothConnect; otherwise the connection starts at once. In both cases,
        // reconnect and the listener below are set right away, without waiting for the alert.
        if(application.IsFirmwareFail())
        {
            FirmwareDialogs.getInstance().closeProgress();
            Utils.makeAlert(mParentActivity, "11", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mParentActivity.bluetoothConnect();
                }
            }, null);
        }
        else {
            mParentActivity.bluetoothConnect();
        }


        mParentActivity.setReconnect(true);
        mParentActivity.addDeviceListener(this);


    }

    /**
     * Device callbacks other than onDialogCancel are left empty; this screen only needs the
     * connection to stay up.
     */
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
        // Stops listening, then pops every entry above the HomeFragment entry; flag 0 keeps that
        // entry itself on the stack.
        mParentActivity.removeDeviceListener(this);
        mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
    }
}
