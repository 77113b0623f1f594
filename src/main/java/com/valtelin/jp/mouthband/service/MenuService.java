package com.valtelin.jp.mouthband.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.valtelin.jp.gum.common.Utils.AsyncFileLoader;
import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.GumSigninUtils;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.activity.AccountListViewActivity;
import com.valtelin.jp.gum.common.activity.TopActivity;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.BrushChengeFragment;
import com.valtelin.jp.gum.common.fragment.MouthCheckFragment;
import com.valtelin.jp.gum.common.fragment.MouthLogFragment;
import com.valtelin.jp.gum.common.fragment.NewsInfoFragment;
import com.valtelin.jp.gum.common.fragment.OnMenuClickListener;
import com.valtelin.jp.gum.common.fragment.OnSettingAccountClickListener;
import com.valtelin.jp.gum.common.fragment.OnSettingBackClickListener;
import com.valtelin.jp.gum.common.fragment.OnSettingStopTooHardClickListener;
import com.valtelin.jp.gum.common.fragment.OnSettingTermsClickListener;
import com.valtelin.jp.gum.common.fragment.OnSettingVersionClickListener;
import com.valtelin.jp.gum.common.fragment.SettingsAccountFragment;
import com.valtelin.jp.gum.common.fragment.SettingsFragment;
import com.valtelin.jp.gum.common.fragment.SettingsStopTooHardFragment;
import com.valtelin.jp.gum.common.fragment.SettingsTermsFragment;
import com.valtelin.jp.gum.common.fragment.SettingsVersionFragment;
import com.valtelin.jp.gum.common.pojo.info.BrushChenge;
import com.valtelin.jp.gum.common.pojo.user.info.User;
import com.valtelin.jp.gum.common.views.RoundImageView;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.Activity.PortraitActivity;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;

import java.io.File;

import jp.better.http.client.util.Base64;

/**
 * One object serves as the click listener for the menu views, the back and item listener for
 * settings fragments, the Bluetooth and sign-in callback, and the file-loader callback, so every
 * flow reads and writes the same fields.
 */
public class MenuService implements View.OnClickListener,
        OnSettingBackClickListener, OnSettingAccountClickListener,
        OnSettingStopTooHardClickListener, OnSettingTermsClickListener,
        OnSettingVersionClickListener, OnMenuClickListener,
        GumApplication.OnBluetoothListener, GumSigninUtils.OnSignin,
        AsyncFileLoader.AsyncTaskCallback {
    /**
     * Host activity; each tap-sound branch casts it to HomeActivity or else PortraitActivity, so
     * it must be one of those two or the cast fails.
     */
    private final Activity mActivity;
    /**
     * Id of the container view whose fragment is replaced by every in-place navigation below.
     */
    private final int mResourceId;
    /**
     * View whose translationX is animated; sliding it right by getMove() uncovers the menu panel.
     */
    private final View mMainContent;
    private final SharedPreferenceUtil mSharedPreferenceUtil;
    private final String mUserAgent;
    private final String mSchemaName;
    private final GumApplication mGumApplication;
    private Point mWindowSize;
    /**
     * Becomes true only when the open animation ends and false only when the close animation ends,
     * so it stays at its old value while a slide is running.
     */
    private boolean isOpenMenu = false;
    /**
     * True from the start to the end of either slide animation; exposed through IsAnimation so
     * callers can see a slide in progress.
     */
    private boolean isAnimation = false;
    private ImageView mMenuButtonClose;
    private View mMenuButtonHome;
    private View mMenuButtonLog;
    private View mMenuButtonCheck;
    private View mMenuButtonChange;
    private View mMenuButtonSettings;
    private View mMenuButtonLogout;
    private LinearLayout mAccountChangeTextView;
    private RoundImageView mAccountIconImageView;
    private View mMenuButtonNewsInfo;
    private View mMenuNewsInfoUnread;
    private View mMenuChangeInfo;
    private View mMenuButtonStartNews;
    private View mMenuButtonStartMonster;
    private TextView mAccountNameTextView;
    private ImageView mDeviceConnectImageView;
    private ImageView mDeviceDisConnectImageView;
    private TextView mDeviceDisConnectTextView;
    private View mBatteryLevelView;
    /**
     * Remembers which screen was asked for while a Bluetooth connection is pending; onConnect
     * reads it to decide what to show once the device is linked.
     */
    private ClickMenu mClickMenu;

    private enum ClickMenu {
        MOUSE_CHECK, FREE_MODE
    }

    /**
     * Kept in a field because the loader is built before the confirmation dialog and must be
     * reached later from the dialog's click handler and the worker thread.
     */
    private AsyncFileLoader afl;

    /**
     * Only stores references and builds helpers; no views exist until createView is called, and
     * the other methods that touch the menu views need it to have run first.
     */
    public MenuService(Activity activity, String userAgent, String schemaName,
                       int resourceId, View mainContent) {
        this.mActivity = activity;
        this.mWindowSize = Utils.overrideGetSize(activity);
        this.mUserAgent = userAgent;
        this.mSchemaName = schemaName;
        this.mResourceId = resourceId;
        this.mMainContent = mainContent;
        this.mSharedPreferenceUtil = new SharedPreferenceUtil(this.mActivity);
        // Assumes the app's Application class is GumApplication; the connection state and battery
        // information are read through it.
        this.mGumApplication = (GumApplication) activity.getApplication();
    }

    @Override
    public boolean IsOpenMenu() {
        return isOpenMenu;
    }

    @Override
    public boolean IsAnimation() {
        return isAnimation;
    }

    /**
     * Shows either the connected icon with a battery bar or the disconnected icon and message,
     * depending on the application's current connection state.
     */
    private void switchDeviceConnectView() {
        if (mGumApplication.isConnect()) {
            this.mDeviceConnectImageView.setVisibility(View.VISIBLE);
            this.mBatteryLevelView.setVisibility(View.VISIBLE);
            this.mDeviceDisConnectImageView.setVisibility(View.GONE);
            this.mDeviceDisConnectTextView.setVisibility(View.GONE);

            // Read only on the connected branch, where the attachment's device info is expected to
            // be available.
            int batteryLevel = mGumApplication.getGPAttachment().deviceInfo.batteryLevel;
            L.w(String.format("Battery Level => %s", batteryLevel));
            int maxWidth = (int) Utils.convertDpToPx(this.mActivity, 24);
            // The bar width scales the 24dp maximum by the level as a percentage; for example at
            // 2.0 density the maximum is 48px, so a level of 50 gives 48 * 50 / 100 = 24px, and
            // integer division rounds down.
            int width = (maxWidth * batteryLevel) / 100;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBatteryLevelView
                    .getLayoutParams();
            layoutParams.width = width;
            this.mBatteryLevelView.setLayoutParams(layoutParams);
            // Levels of 15 and below switch the bar to the low-battery drawable; 16 and above use
            // the normal one.
            if (batteryLevel <= 15) {
                this.mBatteryLevelView
                        .setBackgroundResource(R.drawable.battery_level_low);
            } else {
                this.mBatteryLevelView
                        .setBackgroundResource(R.drawable.battery_level);
            }
        } else {
            this.mDeviceConnectImageView.setVisibility(View.GONE);
            this.mBatteryLevelView.setVisibility(View.GONE);
            this.mDeviceDisConnectImageView.setVisibility(View.VISIBLE);
            this.mDeviceDisConnectTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Derives two menu badges from cached API responses in shared preferences, using "-1" as the
     * marker for a value that was never stored.
     */
    private void viewBadges() {
        String unread = mSharedPreferenceUtil.get(
                "api_news_unread_count", "-1");
        L.w("unread:" + unread);
        // The unread badge shows for any stored count except "-1" (never stored) and "0"; the
        // count is compared as text, not parsed.
        if (!unread.equals("-1") && !unread.equals("0")) {
            this.mMenuNewsInfoUnread.setVisibility(View.VISIBLE);
        } else {
            this.mMenuNewsInfoUnread.setVisibility(View.GONE);
        }
        String chenge = mSharedPreferenceUtil.get(
                "api_brush_chenge", "-1");
        L.w("chenge:" + chenge);
        // The change badge is hidden when the parsed count is below 30 and shown otherwise, for
        // example 29 hides it and 30 shows it; with no cached value it is shown.
        if (!chenge.equals("-1")) {
            BrushChenge brushChenge = new BrushChenge();
            brushChenge.parseJson(chenge);
            if (brushChenge.cnt < 30) {
                this.mMenuChangeInfo.setVisibility(View.GONE);
            } else {
                this.mMenuChangeInfo.setVisibility(View.VISIBLE);
            }
        } else {
            this.mMenuChangeInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the panel without attaching it so the caller decides where it goes, caches every
     * view the other methods use, and fills in device, user and badge state before returning.
     */
    public View createView(ViewGroup rootView) {
        View v = this.mActivity.getLayoutInflater().inflate(R.layout.menu_view,
                rootView, false);
        if (v != null) {
            ScrollView scrollView = (ScrollView) v.findViewById(R.id.main_menu);
            // The panel width uses the same getMove() value as the slide distance, so the opened
            // content lines up with the panel's right edge.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    this.getMove(), ViewGroup.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(fl);
            this.mMenuButtonClose = (ImageView) v
                    .findViewById(R.id.main_menu_button_close);
            this.mMenuButtonHome = v.findViewById(R.id.main_menu_button_home);
            this.mMenuButtonLog = v.findViewById(R.id.main_menu_button_log);
            this.mMenuButtonCheck = v.findViewById(R.id.main_menu_button_check);
            this.mMenuButtonChange = v
                    .findViewById(R.id.main_menu_button_change);
            this.mMenuButtonSettings = v
                    .findViewById(R.id.main_menu_button_settings);
            this.mMenuButtonLogout = v
                    .findViewById(R.id.main_menu_button_logout);
            this.mAccountNameTextView = (TextView) v
                    .findViewById(R.id.main_menu_account_name);
            this.mAccountChangeTextView = (LinearLayout) v
                    .findViewById(R.id.main_menu_account_chenge);
            this.mMenuButtonNewsInfo = v
                    .findViewById(R.id.main_menu_button_info);
            this.mMenuNewsInfoUnread = v
                    .findViewById(R.id.main_menu_button_new_info);
            this.mMenuChangeInfo = v
                    .findViewById(R.id.main_menu_button_change_info);
            this.mMenuButtonStartNews = v
                    .findViewById(R.id.main_menu_button_app_news);
            this.mMenuButtonStartMonster = v
                    .findViewById(R.id.main_menu_button_app_monster);
            this.mDeviceConnectImageView = (ImageView) v
                    .findViewById(R.id.main_menu_device_connect);
            this.mDeviceDisConnectImageView = (ImageView) v
                    .findViewById(R.id.main_menu_device_dis_connect);
            this.mDeviceDisConnectTextView = (TextView) v
                    .findViewById(R.id.main_menu_device_dis_connect_message);
            this.mBatteryLevelView = v
                    .findViewById(R.id.main_menu_battery_level);
            this.mAccountIconImageView = (RoundImageView) v
                    .findViewById(R.id.main_menu_account_image);
            // Both refreshes read the freshly cached views, so they must run after every
            // findViewById above.
            switchDeviceConnectView();

            setCurrentUser();
        }
        return v;
    }

    /**
     * Does nothing if the menu is already open; otherwise refreshes the account area and slides
     * the content right over 200 ms.
     */
    public void openMenu() {
        if (!isOpenMenu) {
            int distance = getMove();
            // Refreshing before the slide starts means the name, icon and badges are current by
            // the time the panel is uncovered.
            setCurrentUser();
            ObjectAnimator animator = ObjectAnimator.ofFloat(mMainContent,
                    "translationX", 0, distance);
            animator.setDuration(200);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Click listeners are attached only once the slide has finished, so taps on
                    // the panel during the animation are ignored.
                    mMenuButtonClose.setOnClickListener(MenuService.this);
                    mMenuButtonHome.setOnClickListener(MenuService.this);
                    mMenuButtonLog.setOnClickListener(MenuService.this);
                    mMenuButtonCheck.setOnClickListener(MenuService.this);
                    mMenuButtonChange.setOnClickListener(MenuService.this);
                    mMenuButtonSettings.setOnClickListener(MenuService.this);
                    mMenuButtonLogout.setOnClickListener(MenuService.this);
                    mAccountChangeTextView.setOnClickListener(MenuService.this);
                    mMenuButtonNewsInfo.setOnClickListener(MenuService.this);
                    mMenuButtonStartNews.setOnClickListener(MenuService.this);
                    mMenuButtonStartMonster.setOnClickListener(MenuService.this);
                    isOpenMenu = true;
                    isAnimation = false;
                    // Connection state may have changed while the menu was hidden, so the device
                    // view is redrawn after the slide.
                    switchDeviceConnectView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * Does nothing unless the menu is open; otherwise slides the content back to zero and then
     * detaches all menu click listeners.
     */
    public void closeMenu() {
        if (isOpenMenu) {
            GumApplication application = (GumApplication) mActivity
                    .getApplication();
            // Drops any Bluetooth listener that bluetoothConnect registered, so a connection
            // finishing after the menu closes is not routed here.
            application.removeBluetoothListener(this);
            int distance = getMove();
            ObjectAnimator animator = ObjectAnimator.ofFloat(mMainContent,
                    "translationX", distance, 0);
            animator.setDuration(200);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the listeners mirrors openMenu, so hidden panel buttons cannot fire
                    // while the menu is closed.
                    mMenuButtonClose.setOnClickListener(null);
                    mMenuButtonHome.setOnClickListener(null);
                    mMenuButtonLog.setOnClickListener(null);
                    mMenuButtonCheck.setOnClickListener(null);
                    mMenuButtonChange.setOnClickListener(null);
                    mMenuButtonSettings.setOnClickListener(null);
                    mMenuButtonLogout.setOnClickListener(null);
                    mAccountChangeTextView.setOnClickListener(null);
                    mMenuButtonNewsInfo.setOnClickListener(null);
                    mMenuButtonStartNews.setOnClickListener(null);
                    mMenuButtonStartMonster.setOnClickListener(null);
                    isOpenMenu = false;
                    isAnimation = false;
                    switchDeviceConnectView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * Opens the account settings screen on top of the current one; the tap sound plays first, as
     * in every handler here.
     */
    @Override
    public void onSettingAccountClick() {
        // The sound method is reached through a cast, so the host must be a HomeActivity or a
        // PortraitActivity.
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();

        SettingsAccountFragment saf = SettingsAccountFragment.newInstance(
                mUserAgent, mSchemaName, (mActivity));
        // Routing the fragment's back button to this object lets onBackClickListener pop the entry
        // pushed below.
        saf.setOnSettingBackClickListener(this);
        // Adding the transaction to the back stack under the class name is what allows
        // popBackStack to restore the previous settings screen.
        mActivity
                .getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(mResourceId, saf,
                        SettingsAccountFragment.class.getName())
                .addToBackStack(SettingsAccountFragment.class.getName())
                .commit();
    }

    @Override
    public void onSettingStopTooHardClick() {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        // Same push-onto-back-stack pattern as the account screen, so its back button also returns
        // through onBackClickListener.
        SettingsStopTooHardFragment ssthf = SettingsStopTooHardFragment.newInstance(mActivity);
        ssthf.setOnSettingBackClickListener(this);
        mActivity
                .getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(mResourceId, ssthf,
                        SettingsStopTooHardFragment.class.getName())
                .addToBackStack(SettingsStopTooHardFragment.class.getName())
                .commit();
    }

    @Override
    public void onSettingTermsClick() {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        // Takes the user agent and schema like the account screen, then is pushed onto the back
        // stack the same way.
        SettingsTermsFragment stf = SettingsTermsFragment.newInstance(
                this.mUserAgent, this.mSchemaName, mActivity);
        stf.setOnSettingBackClickListener(this);
        mActivity
                .getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(mResourceId, stf,
                        SettingsTermsFragment.class.getName())
                .addToBackStack(SettingsTermsFragment.class.getName())
                .commit();
    }

    @Override
    public void onSettingVersionClick() {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        // Version screen follows the same pattern: back listener set to this, pushed with its
        // class name as tag and back-stack name.
        SettingsVersionFragment svf = SettingsVersionFragment
                .newInstance(mActivity);
        svf.setOnSettingBackClickListener(this);
        mActivity
                .getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(mResourceId, svf,
                        SettingsVersionFragment.class.getName())
                .addToBackStack(SettingsVersionFragment.class.getName())
                .commit();
    }

    /**
     * Pops the most recent back-stack entry, undoing whichever settings sub-screen was pushed
     * last.
     */
    @Override
    public void onBackClickListener() {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        mActivity.getFragmentManager().popBackStack();
    }

    /**
     * Toggles on isOpenMenu, which changes only when a slide finishes.
     */
    public void menuClick() {
        L.w(String.format("isOpenMenu = %s", isOpenMenu));
        if (!isOpenMenu) {
            openMenu();
        } else {
            closeMenu();
        }
    }

    /**
     * Fragments call this for their own menu button; it adds the tap sound and then toggles like
     * menuClick.
     */
    @Override
    public void onMenuClick() {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        menuClick();
    }

    /**
     * A fragment counts as showing only if one with that tag exists and is currently visible; a
     * detached or hidden one returns false.
     */
    private boolean isShowing(String fragmentTag) {
        Fragment f = mActivity.getFragmentManager().findFragmentByTag(
                fragmentTag);
        return f != null && f.isVisible();
    }

    @Override
    public void onSignIn(boolean isSuccess) {
    }

    /**
     * Leaves for the TopActivity whatever isSuccess reports, and finishes the current activity so
     * it is not left behind on the stack.
     */
    @Override
    public void onSignOut(boolean isSuccess) {
        mActivity.startActivity(new Intent(mActivity, TopActivity.class));
        mActivity.finish();
    }

    @Override
    public void onError(GumSigninUtils.ERROR_TYPE e) {
    }

    /**
     * Dispatches on the clicked view's id; every branch that swaps the screen closes the menu as
     * part of the step.
     */
    @Override
    public void onClick(View v) {
        if (mActivity instanceof HomeActivity)
            ((HomeActivity) mActivity).playTapSound();
        else
            ((PortraitActivity) mActivity).playTapSound();
        // From HomeActivity the home fragment replaces the container in place; from
        // PortraitActivity finishing the activity returns to the HomeActivity underneath.
        if (v.getId() == mMenuButtonHome.getId()) {
            if (mActivity instanceof HomeActivity) {
                HomeFragment f = HomeFragment.newInstance(mActivity);
                f.setOnMenuClickListener(this);
                mActivity.getFragmentManager().beginTransaction()
                        .replace(mResourceId, f, f.getClass().getName())
                        .commit();
                closeMenu();
            } else {
                closeMenu();
                mActivity.finish();
            }
        } else if (v.getId() == mMenuButtonLog.getId()) {
            if (mActivity instanceof HomeActivity) {
                closeMenu();
                Intent i = new Intent(mActivity, PortraitActivity.class);
                i.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, PortraitActivity.FRAGMENT_MOUTH_LOG);
                mActivity.startActivityForResult(i,
                        HomeActivity.RESULT_REQUEST_CODE);
            } else {
                MouthLogFragment mlf = MouthLogFragment.newInstance(
                        mUserAgent, mSchemaName, (mActivity));
                mlf.setOnMenuClickListener(this);
                mActivity
                        .getFragmentManager()
                        .beginTransaction()
                        .replace(mResourceId, mlf,
                                MouthLogFragment.class.getName())
                        .commit();
                closeMenu();
            }
        } else if (v.getId() == mMenuButtonCheck.getId()) {
            // Tapping the check item while the check screen is already visible only closes the
            // menu instead of rebuilding it.
            if (isShowing(MouthCheckFragment.class.getName())) {
                closeMenu();
            } else {
                // Recorded before connecting so onConnect knows to open the check screen when the
                // link comes up.
                mClickMenu = ClickMenu.MOUSE_CHECK;
                GumApplication application = (GumApplication) mActivity
                        .getApplication();
                if (application.isConnect()) {
                    // 接続済み
                    showMouseCheck();
                } else {
                    // The check screen is then opened from onConnect, or not at all if connecting
                    // fails.
                    bluetoothConnect();
                }
            }
        } else if (v.getId() == mMenuButtonChange.getId()) {
            // Same split as the log item: HomeActivity starts a PortraitActivity with the
            // change-screen extra, PortraitActivity swaps in the fragment itself.
            if (mActivity instanceof HomeActivity) {
                closeMenu();
                Intent i = new Intent(mActivity, PortraitActivity.class);
                i.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, PortraitActivity.FRAGMENT_BRUSH_CHENGE);
                mActivity.startActivityForResult(i,
                        HomeActivity.RESULT_REQUEST_CODE);
            } else {
                BrushChengeFragment bcf = BrushChengeFragment.newInstance(
                        mUserAgent, mSchemaName, (mActivity));
                bcf.setOnMenuClickListener(this);
                mActivity
                        .getFragmentManager()
                        .beginTransaction()
                        .replace(mResourceId, bcf,
                                BrushChengeFragment.class.getName()).commit();
                closeMenu();
            }
        } else if (v.getId() == mMenuButtonSettings.getId()) {
            // In PortraitActivity the settings fragment gets this object for each sub-item and its
            // menu button, so those taps come back to the handlers above.
            if (mActivity instanceof HomeActivity) {
                closeMenu();
                Intent i = new Intent(mActivity, PortraitActivity.class);
                i.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, PortraitActivity.FRAGMENT_SETTING);
                mActivity.startActivityForResult(i,
                        HomeActivity.RESULT_REQUEST_CODE);
            } else {
                SettingsFragment sf = SettingsFragment.newInstance(mSchemaName, mActivity);
                sf.setOnSettingAccountClickListener(this);
                sf.setOnSettingStopTooHardClickListener(this);
                sf.setOnSettingTermsClickListener(this);
                sf.setOnSettingVersionClickListener(this);
                sf.setOnMenuClickListener(this);
                mActivity
                        .getFragmentManager()
                        .beginTransaction()
                        .replace(mResourceId, sf,
                                SettingsFragment.class.getName()).commit();
                closeMenu();
            }
        } else if (v.getId() == mMenuButtonLogout.getId()) {
            // Sign-out runs only when the user confirms in the alert; the outcome then arrives in
            // onSignOut.
            Utils.makeLogOutAlert(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            signOut();
                        }
                    });
        } else if (v.getId() == mMenuButtonClose.getId()) {
            closeMenu();
        } else if (v.getId() == R.id.main_menu_account_chenge) {
            L.d("account chenge");
            Intent intent = new Intent(mActivity, AccountListViewActivity.class);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.main_menu_button_info) {

            // Writing "0" makes the next viewBadges call hide the unread badge.
            if (this.mMenuNewsInfoUnread.getVisibility() != View.GONE) {
                mSharedPreferenceUtil.set(
                        "api_news_unread_count", "0");
            }
            if (mActivity instanceof HomeActivity) {
                closeMenu();
                Intent i = new Intent(mActivity, PortraitActivity.class);
                i.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, PortraitActivity.FRAGMENT_NEWS_INFO);
                mActivity.startActivityForResult(i,
                        HomeActivity.RESULT_REQUEST_CODE);
            } else {
                NewsInfoFragment nif = NewsInfoFragment.newInstance(
                        mUserAgent, mSchemaName, (mActivity));
                nif.setOnMenuClickListener(this);
                mActivity
                        .getFragmentManager()
                        .beginTransaction()
                        .replace(mResourceId, nif,
                                MouthLogFragment.class.getName()).commit();
                closeMenu();
            }
        } else if (v.getId() == mMenuButtonStartNews.getId()) {
            L.d("start news");
            Utils.AnatherAppStart(Utils.AppType.NEWS, mActivity);
        } else if (v.getId() == mMenuButtonStartMonster.getId()) {
            L.d("start monster");
            Utils.AnatherAppStart(Utils.AppType.MONSTER, mActivity);
        }
    }

    /**
     * Registers this object for the sign-in callbacks before calling SignOut, so onSignOut can
     * react to the result.
     */
    public void signOut() {
        GumSigninUtils gsu = new GumSigninUtils(mActivity);
        gsu.onGumApiCallBack(this);
        if (gsu.SignOut()) {

        }
    }

    /**
     * Always registers this object as a listener, but shows the progress dialog and starts
     * connecting only when no device is connected yet.
     */
    private void bluetoothConnect() {
        L.w("bluetoothConnect");
        GumApplication application = (GumApplication) mActivity
                .getApplication();
        application.addBluetoothListener(this);
        if (!application.isConnect()) {
            BluetoothDialogs.getInstance().showProgress(mActivity);
            application.connect();
        }
    }

    /**
     * Closes the connecting progress, tells the user Bluetooth is disabled, and unregisters so
     * later events are not handled here.
     */
    @Override
    public void onDisableBluetooth() {
        BluetoothDialogs.getInstance().closeProgress(mActivity);
        BluetoothDialogs.getInstance().showDisableBluetoothDialog(mActivity);
        GumApplication application = (GumApplication) mActivity
                .getApplication();
        application.removeBluetoothListener(this);
    }

    /**
     * After unregistering, the failure alert's reconnect option calls bluetoothConnect, which
     * registers this object again and retries.
     */
    @Override
    public void onConnectFail() {
        BluetoothDialogs.getInstance().closeProgress(mActivity);
        GumApplication application = (GumApplication) mActivity
                .getApplication();
        application.removeBluetoothListener(this);
        BluetoothDialogs.getInstance().showFailAlert(mActivity,
                new BluetoothDialogs.OnBluetoothDialogListener() {
                    @Override
                    public void onReconnect() {
                        bluetoothConnect();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * A timeout is handled exactly like a connect failure, with the same retry option.
     */
    @Override
    public void onConnectTimeout() {
        BluetoothDialogs.getInstance().closeProgress(mActivity);
        GumApplication application = (GumApplication) mActivity
                .getApplication();
        application.removeBluetoothListener(this);
        BluetoothDialogs.getInstance().showFailAlert(mActivity,
                new BluetoothDialogs.OnBluetoothDialogListener() {
                    @Override
                    public void onReconnect() {
                        bluetoothConnect();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Unregisters first so later connection events do not reach this object, then continues the
     * action stored in mClickMenu.
     */
    @Override
    public void onConnect(GPAttachment attachment) {
        BluetoothDialogs.getInstance().closeProgress(mActivity);
        GumApplication application = (GumApplication) mActivity
                .getApplication();
        application.removeBluetoothListener(this);

        // If mClickMenu is null, neither branch runs and only the progress dialog is closed.
        if (mClickMenu == ClickMenu.MOUSE_CHECK) {
            showMouseCheck();
        } else if (mClickMenu == ClickMenu.FREE_MODE) {
            showFreeMode();
        }
    }

    /**
     * Posts to the UI thread so it can be called both from onClick and from the onConnect
     * callback; view and fragment work must run there.
     */
    private void showMouseCheck() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // From HomeActivity the check screen opens in a PortraitActivity; otherwise the
                // check fragment replaces the container and gets this object for its menu button.
                if (mActivity instanceof HomeActivity) {
                    closeMenu();
                    Intent i = new Intent(mActivity, PortraitActivity.class);
                    i.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, PortraitActivity.FRAGMENT_MOUTH_CHECK);
                    mActivity.startActivityForResult(i,
                            HomeActivity.RESULT_REQUEST_CODE);
                } else {
                    MouthCheckFragment f = MouthCheckFragment
                            .newInstance(mActivity);
                    f.setOnMenuClickListener(MenuService.this);
                    mActivity.getFragmentManager().beginTransaction()
                            .replace(mResourceId, f,
                                    MouthCheckFragment.class.getName())
                            .commit();
                    closeMenu();
                }
            }
        });

    }

    /**
     * Also posted to the UI thread, as it is reached from onConnect.
     */
    private void showFreeMode() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // In HomeActivity the free-select fragment is pushed with slide animations onto
                // the back stack, so back returns to the previous screen.
                if (mActivity instanceof HomeActivity) {
                    FreeSelectFragment f = FreeSelectFragment
                            .newInstance((HomeActivity) mActivity);
                    mActivity.getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                            .replace(mResourceId, f, f.getClass().getName())
                            .addToBackStack(f.getClass().getName()).commit();
                    closeMenu();
                } else {
                    closeMenu();
                    // Outside HomeActivity it sets HomeActivity.RESULT_FREE_MODE and finishes,
                    // leaving the HomeActivity that started it to receive that result.
                    mActivity.setResult(HomeActivity.RESULT_FREE_MODE);
                    mActivity.finish();
                }
            }
        });
    }

    @Override
    public void onUpdateValue(GPAttachment attachment) {
    }

    @Override
    public void onReConnect() {
    }

    /**
     * Prepares a download of the firmware at url into tmp.bin and asks the user first; the
     * download itself starts only from the dialog's first button.
     */
    @Override
    public void onFirmwareUpdate(String url, final int vattery) {
        BluetoothDialogs.getInstance().closeProgress(mActivity);
        String outputFilePath = mActivity.getFilesDir().getPath();
        // The same files-dir path and name are rebuilt in postExecute and deleted on failure, so
        // all three must stay in step.
        File outputFile = new File(outputFilePath, "tmp.bin");
        afl = new AsyncFileLoader(url, outputFile, this);

        Utils.makeAlert(mActivity, "9", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The download proceeds only when the reported battery level is above 20; at 20 or
                // below a second alert is shown and the activity finishes when it is acknowledged.
                if (vattery > 20) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            afl.execute();
                        }
                    });
                    // The progress dialog is shown before the worker thread starts, and
                    // postExecute closes it when the loader finishes.
                    FirmwareDialogs.getInstance().showDLProgress(mActivity);
                    thread.start();
                } else {
                    Utils.makeAlert(mActivity, "10", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mActivity.finish();
                        }
                    }, null);
                }

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog's other button hands control to the application's
                // debugFirmwareConecct instead of downloading.
                GumApplication app = (GumApplication) mActivity.getApplication();
                app.debugFirmwareConecct();
            }
        });
    }

    /**
     * Receives the upload progress; -1.0 is the failure marker, and any other value updates the
     * upload progress dialog.
     */
    @Override
    public void didGetFirmwareUploadResult(float percent) {

        if (percent != -1.0F) {
            FirmwareDialogs.getInstance().showUPProgress(mActivity, percent);
        } else {
            // 失敗
            FirmwareDialogs.getInstance().closeProgress();
            // Removes the partly used image so the next firmware update starts from a new
            // download.
            mActivity.deleteFile("tmp.bin");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failure alert is built on the UI thread, and acknowledging it opens the
                    // Bluetooth failure dialog whose reconnect option calls bluetoothConnect.
                    Utils.makeAlert(mActivity, "12", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BluetoothDialogs.getInstance().showFailAlert(mActivity,
                                    new BluetoothDialogs.OnBluetoothDialogListener() {
                                        @Override
                                        public void onReconnect() {
                                            bluetoothConnect();
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    }, null);
                }
            });
        }
    }

    /**
     * Closes the firmware progress and shows an alert built from the given error id, both on the
     * UI thread.
     */
    @Override
    public void onFirmwareFail(final String errorId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirmwareDialogs.getInstance().closeProgress();
                Utils.makeAlert(mActivity, errorId, null, null);
            }
        });
    }

    @Override
    public void preExecute() {

    }

    /**
     * Runs when the download finishes; the progress dialog opened in onFirmwareUpdate is closed
     * whatever the result.
     */
    @Override
    public void postExecute(boolean result) {
        FirmwareDialogs.getInstance().closeProgress();
        // A failed download takes the same cleanup path as a failed upload.
        if (!result) {
            didGetFirmwareUploadResult(-1);
            return;
        }
        GumApplication app = (GumApplication) mActivity.getApplication();
        // On success the downloaded image path is passed to the application, which reports
        // progress back through didGetFirmwareUploadResult.
        app.startFirmwareUpdate(mActivity.getFilesDir().getPath() + "/tmp.bin");
    }

    @Override
    public void cancel() {

    }


    /**
     * Fills the account area from the current user JSON cached in shared preferences, then
     * refreshes the device view and badges; it needs the views cached by createView.
     */
    public void setCurrentUser() {
        User user = new User();
        user.parseJson(mSharedPreferenceUtil.get(
                "api_current_user", "-1"));
        mAccountNameTextView.setText(user.name);
        // Without an icon URL the round image is filled with grey instead of loading anything.
        if (!user.icon.equals("")) {
            String basicSource = "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD";
            // The Authorization header value is the Base64 encoding of the fixed source string,
            // prefixed with "basic ".
            String basicCrypt = new String(Base64.encodeBytes(basicSource.getBytes()));
            GlideUrl glideUrl = new GlideUrl(user.icon, new LazyHeaders.Builder()
                    .addHeader("Authorization", "basic " + basicCrypt)
                    .build());
            // Both caches are skipped, so every call fetches the icon again and a changed picture
            // shows up on the next opening.
            Glide.with(mActivity)
                    .load(glideUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(mAccountIconImageView);
        } else {
            mAccountIconImageView.setColorResource(R.color.grey);
        }
        switchDeviceConnectView();
        viewBadges();
    }

    /**
     * Forwards activity results to the account settings fragment only when it is visible; any
     * other result is dropped here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (isShowing(SettingsAccountFragment.class.getName())) {
            SettingsAccountFragment f = (SettingsAccountFragment) mActivity.getFragmentManager()
                    .findFragmentByTag(SettingsAccountFragment.class.getName());
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Converts 250 units to pixels using the scaled density, for example 2.0 gives 500px; the same
     * value sets the panel width and the slide distance.
     */
    private int getMove() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (250f * metrics.scaledDensity);
    }
}
