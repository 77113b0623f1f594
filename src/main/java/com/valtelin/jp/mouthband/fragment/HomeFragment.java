/*
 * Home screen showing the stored user name, a menu button, song-play and free-play buttons, and a
 * CircleRenderer drawing onto a TextureView. A click on either play button passes a one-second
 * throttle and an open-menu check. It then shows a StopTooHard alert, opens a tutorial through the
 * activity, or starts a GumSigninUtils sign-in, after first recording the chosen mode. A
 * successful sign-in registers this fragment as a device listener and calls bluetoothConnect.
 * onConnect then stops listening and replaces the main container with SelectSongFragment or
 * FreeSelectFragment, depending on the mode. onResume also shows any important-info dialog once
 * and warns on firmware failure, and a key listener on the root view handles Back.
 */
package com.valtelin.jp.mouthband.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.GumSigninUtils;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.DialogInfo;
import com.valtelin.jp.gum.common.fragment.OnMenuClickListener;
import com.valtelin.jp.gum.common.fragment.StopTooHardFragment;
import com.valtelin.jp.gum.common.pojo.user.info.Info;
import com.valtelin.jp.gum.common.pojo.user.info.User;
import com.valtelin.jp.gum.common.service.StopTooHardService;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.renderer.CircleRenderer;

public class HomeFragment extends Fragment implements View.OnClickListener, HomeActivity.OnDeviceListener, GumSigninUtils.OnSignin {

    private TextView mUserNameTextView;
    private ImageView mHomeMenuImageView, mHomeStartImageView, mHomeFreeImageView;
    private TextureView mTextureView;
    /**
     * Time in milliseconds of the last accepted click; it is reset to 0 in onCreateView, so the
     * first click always passes the throttle.
     */
    private long clicktime;
    private OnMenuClickListener mOnMenuClickListener;
    /**
     * Holds the stored user's idUser as a string, set in setCurrentUserName.
     */
    private String currentUserId = "";
    private SharedPreferenceUtil mSharedPreferenceUtil;

    enum PlayTyep {
        SONG,
        FREE

    }

    /**
     * Set by the start or free click just before the tutorial or sign-in step. It stays null until
     * then, and in that case onConnect navigates nowhere.
     */
    private PlayTyep mode;

    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.mOnMenuClickListener = onMenuClickListener;


    }

    /**
     * Static and shared by every instance. Most uses cast it to HomeActivity, so it must be one.
     */
    private static Activity mParentActivity;

    private Handler mHandler;
    /**
     * A new renderer is created on each resume and its animation is stopped on pause.
     */
    private CircleRenderer mCircleRenderer;

    /**
     * Fragment factory
     *
     * @param activity Parent Activity
     * @return HomeFragment
     */
    public static HomeFragment newInstance(final Activity activity) {
        final HomeFragment f = new HomeFragment();
        final Bundle b = new Bundle();
        f.setArguments(b);
        mParentActivity = activity;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must exist before setCurrentUserName runs below, since that method reads the stored user
        // from it.
        mSharedPreferenceUtil = new SharedPreferenceUtil(mParentActivity);
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        if (rootView != null) {
            mUserNameTextView = (TextView) rootView.findViewById(R.id.home_user_name);
            mHomeMenuImageView = (ImageView) rootView.findViewById(R.id.home_menu_button);
            mHomeStartImageView = (ImageView) rootView.findViewById(R.id.home_start_button);
            mHomeFreeImageView = (ImageView) rootView.findViewById(R.id.home_free_button);
            mHomeMenuImageView.setOnClickListener(this);
            mHomeStartImageView.setOnClickListener(this);
            mHomeFreeImageView.setOnClickListener(this);
            mTextureView = (TextureView) rootView.findViewById(R.id.circle_wave);
            setCurrentUserName();

            // Back key: ignored on tutorial screens, closes the app on home, otherwise pops the back stack
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    L.d("onKey");

                    // Only the release of Back is handled; the press and other keys return false
                    // and pass through.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        // While either tutorial is visible, Back does nothing, but it is still
                        // consumed by the return true below.
                        final Fragment tutorialPlayFragment =  getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName());
                        if (tutorialPlayFragment != null && tutorialPlayFragment.isVisible()) {
                            L.d("onKey TutorialPlay");
                        } else {
                            final Fragment tutorialFreeFragment =  getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName());
                            if (tutorialFreeFragment != null && tutorialFreeFragment.isVisible()) {
                                L.d("onKey TutorialFree");
                            } else {
                                final Fragment homeFragment =  getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
                                // Back on the visible home screen finishes the activity; on any
                                // other screen it pops one back-stack entry.
                                if (homeFragment != null && homeFragment.isVisible()) {
                                    L.d("onKey Home");
                                    mParentActivity.finish();
                                }else {
                                    mParentActivity.getFragmentManager().popBackStack();
                                }
                            }
                        }




                        return true;
                    }
                    return false;
                }
            });
            // The root view must be focusable and focused for key events to reach this listener.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();


        }
        clicktime = 0;
        mHandler = new Handler();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.w("HomeFragment#onResume");
        // The renderer is started before it is attached as the surface listener of the
        // TextureView.
        mCircleRenderer = new CircleRenderer(mParentActivity);
        mCircleRenderer.start();
        mTextureView.setSurfaceTextureListener(mCircleRenderer);

        ((HomeActivity) mParentActivity).setReconnect(false);

        Info info = new Info();
        // "-1" is the default when no info is stored, so parsing is skipped.
        String strInfo = mSharedPreferenceUtil.get("api_user_info", "-1");
        if (!strInfo.equals("-1")) {

            info.parseJson(strInfo);

            if (info.result.infoImportantUrl != null && !info.result.infoImportantUrl.equals("")) {
                Bundle arg = new Bundle();
                arg.putString("args_news_url", info.result.infoImportantUrl);
                arg.putInt("args_news_type", 0);
                DialogInfo dialogInfo = new DialogInfo();
                dialogInfo.setArguments(arg);
                dialogInfo.show(getFragmentManager(), DialogInfo.class.getName());
                // The URL is cleared and the JSON written back, so the same important-info dialog
                // is shown only once.
                info.result.infoImportantUrl = "";
                mSharedPreferenceUtil.set("api_user_info", info.asJsonString());
            }

        }
        GumApplication application = (GumApplication) mParentActivity.getApplication();
        // Unlike the free-select screen, this alert has no click action and starts no connection.
        if(application.IsFirmwareFail())
        {
            FirmwareDialogs.getInstance().closeProgress();
            Utils.makeAlert(mParentActivity, "11", null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BluetoothDialogs.getInstance().closeProgress(mParentActivity);
        ((HomeActivity) mParentActivity).removeDeviceListener(this);
        // The renderer was created in onResume, so it is non-null whenever pause follows resume.
        mCircleRenderer.stopAnime();
    }

    /* ----------------------------------------------
        Fragment
     ---------------------------------------------- */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        L.w("HomeFragment#onAttach");
        mParentActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        L.w("HomeFragment#onStart");
        ((HomeActivity) mParentActivity).setReconnect(false);
        // The name is refreshed on every start as well as in onCreateView.
        setCurrentUserName();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Throttle: any click within 1000 ms of the last accepted one is ignored. Example: with
        // clicktime 5000, a click at 5800 (diff 800) returns, while one at 6100 is accepted and
        // becomes the new clicktime. The time is stored before the menu check, so a click that
        // only closes the menu also counts.
        long nowtime = System.currentTimeMillis();
        if (nowtime - clicktime < 1000L) {
            return;
        }
        clicktime = nowtime;
        if (mOnMenuClickListener != null) {

            // When the menu is open and not animating, the click only calls onMenuClick, and the
            // button's own action is skipped.
            if (mOnMenuClickListener.IsOpenMenu() && !mOnMenuClickListener.IsAnimation()) {
                mOnMenuClickListener.onMenuClick();
                return;
            }

        }
        if (v.getId() == mHomeMenuImageView.getId()) {
            if (mOnMenuClickListener != null) {
                mOnMenuClickListener.onMenuClick();
            }
        } else if (v.getId() == mHomeStartImageView.getId()) {

            // If the play limit is enabled and its alert is due, a dialog with the remaining hours
            // and minutes is shown instead of starting play.
            StopTooHardService stopTooHardService = new StopTooHardService(mParentActivity.getApplicationContext());
            if (stopTooHardService.isEnable() && stopTooHardService.isShowAlert()) {
                StopTooHardFragment sht = new StopTooHardFragment();
                sht.setTime(stopTooHardService.getRemainingHour(), stopTooHardService.getRemainingMinutes());
                sht.show(getFragmentManager(), StopTooHardFragment.class.getName());
            } else {
                // Recorded first, so that onConnect, reached after sign-in and connection, knows
                // which screen to open.
                mode = PlayTyep.SONG;
                // Until the home tutorial is done, the activity shows the tutorial and no sign-in
                // starts.
                if (!Utils.isTutorialHome(mParentActivity.getApplicationContext())) {
                    ((HomeActivity) mParentActivity).viewPlayTutorial();
                } else {
                    GumSigninUtils gsu = new GumSigninUtils(mParentActivity.getApplicationContext(), mParentActivity);
                    // The result arrives in onSignIn; the two isSignin branches below differ only
                    // in their log text.
                    gsu.onGumApiCallBack(this);
                    if (gsu.isSignin()) {
                        L.d("sign in ture");
                    } else {
                        L.d("login ");
                    }

                }
            }

        } else if (v.getId() == mHomeFreeImageView.getId()) {

            // Same flow as the start button, but it uses FREE mode and the free-play tutorial
            // flag.
            StopTooHardService stopTooHardService = new StopTooHardService(mParentActivity.getApplicationContext());
            if (stopTooHardService.isEnable() && stopTooHardService.isShowAlert()) {
                StopTooHardFragment sht = new StopTooHardFragment();
                sht.setTime(stopTooHardService.getRemainingHour(), stopTooHardService.getRemainingMinutes());
                sht.show(getFragmentManager(), StopTooHardFragment.class.getName());
            } else {
                mode = PlayTyep.FREE;
                if (!Utils.isTutorialFree(mParentActivity.getApplicationContext())) {
                    ((HomeActivity) mParentActivity).viewFreeTutorial();
                } else {
                    GumSigninUtils gsu = new GumSigninUtils(mParentActivity.getApplicationContext(), mParentActivity);
                    gsu.onGumApiCallBack(this);
                    if (gsu.isSignin()) {
                        L.d("sign in ture");
                    } else {
                        L.d("login ");
                    }

                }
            }

        }
    }

    /**
     * Connection failures and value updates are not handled on this screen.
     */
    @Override
    public void onConnectFail() {

    }

    @Override
    public void onConnectTimeout() {

    }


    @Override
    public void onConnect(GPAttachment gpa) {

        ((HomeActivity) mParentActivity).removeDeviceListener(this);
        if (mode == PlayTyep.SONG) {


            SelectSongFragment selectSongFragment = SelectSongFragment.newInstance((HomeActivity) mParentActivity);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                    .replace(R.id.main_container, selectSongFragment, SelectSongFragment.class.getName())
                    .addToBackStack(SelectSongFragment.class.getName()).commit();
        } else if (mode == PlayTyep.FREE) {
            // The tag and back-stack name equal FreeSelectFragment's class name, the same name
            // FreeSelectFragment looks up on Back.
            final FreeSelectFragment f = FreeSelectFragment.newInstance((HomeActivity) mParentActivity);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                    .replace(R.id.main_container, f, f.getClass().getName()).addToBackStack(f.getClass().getName()).commit();
        }


    }

    @Override
    public void onUpdateValue(GPAttachment gpa) {

    }

    @Override
    public void onReConnect() {

    }

    /**
     * Left empty; cancelling the device dialog keeps the user on the home screen.
     */
    @Override
    public void onDialogCancel() {
    }

    @Override
    public void onSignIn(boolean isSuccess) {
        // On success, the listener is added before bluetoothConnect, so that onConnect can open
        // the screen chosen in mode; failure has no other effect here.
        if (isSuccess) {
            L.d("signin sucsess");
            ((HomeActivity) mParentActivity).addDeviceListener(this);
            ((HomeActivity) mParentActivity).bluetoothConnect();
        } else {
            L.d("signin faild");
        }
    }

    @Override
    public void onSignOut(boolean isSuccess) {

    }

    @Override
    public void onError(GumSigninUtils.ERROR_TYPE error_type) {
        L.d("signin error");
    }

    /**
     * Parses the "api_current_user" JSON, falling back to "-1" when nothing is stored, and formats
     * its name into the home_login string.
     */
    private void setCurrentUserName() {
        User u = new User();
        u.parseJson(mSharedPreferenceUtil.get("api_current_user", "-1"));
        mUserNameTextView.setText(String.format(getString(R.string.home_login), u.name));
        currentUserId = String.valueOf(u.idUser);
    }

}
