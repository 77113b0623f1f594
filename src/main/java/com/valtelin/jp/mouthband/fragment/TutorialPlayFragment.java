/*
 * Runs a tutorial of eight screens that cross-fade on timers or on a tap, then signs the user in
 * and connects the device. AnimationInit builds one AnimatorSet per step and hides the later
 * screens. AnimationManager wraps the step held in nowPage in a new animeSet, advances nowPage and
 * starts it, and onAnimationEnd calls it again, so the steps chain until PAGE10 starts sign-in. A
 * tap cancels animeSet, which calls onAnimationCancel to tidy the cut screen and then
 * onAnimationEnd. A successful connection replaces the tutorial with SelectSongFragment, and
 * failures return to HomeFragment.
 */
package com.valtelin.jp.mouthband.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.GumSigninUtils;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;

/**
 * As a Runnable, run() is posted by onResume to start the chain. As an AnimatorListener it is
 * attached only to animeSet. The sign-in and device callbacks drive what happens after the last
 * screen.
 */
public class TutorialPlayFragment extends Fragment implements Runnable, Animator.AnimatorListener, GumSigninUtils.OnSignin, HomeActivity.OnDeviceListener {
	/**
	 * Steps in play order: PAGE1 to PAGE9 map to anime_1 to anime_9, while PAGE10 plays nothing
	 * and starts sign-in instead.
	 */
	enum TutoPage{
		PAGE1,
		PAGE2,
		PAGE3,
		PAGE4,
		PAGE5,
		PAGE6,
		PAGE7,
		PAGE8,
		PAGE9,
		PAGE10,
	}

	/**
	 * Member of ParentActivity
	 */
	private static HomeActivity mParentActivity;

	/**
	 * Next step for AnimationManager to play, not the one on screen: it is advanced before the
	 * step starts, so while anime_2 runs it already holds PAGE3.
	 */
	TutoPage nowPage;

	/**
	 * Built once per view in AnimationInit and numbered like the steps; AnimationManager only
	 * wraps them and never rebuilds them.
	 */
	AnimatorSet anime_1;
	AnimatorSet anime_2;
	AnimatorSet anime_3;
	AnimatorSet anime_4;
	AnimatorSet anime_5;
	AnimatorSet anime_6;
	AnimatorSet anime_7;
	AnimatorSet anime_8;
	AnimatorSet anime_9;
	/**
	 * Wrapper around the current step, recreated on every AnimationManager call. Taps cancel it,
	 * and onPause and onResume pause and resume it.
	 */
	AnimatorSet animeSet;

	/** effect animation Drawable */
	AnimationDrawable anime_tuto3_violin_effect;
	AnimationDrawable anime_tuto3_guiter_effect;
	AnimationDrawable anime_tuto3_drum_effect;

    /** device connecting flag */
    private boolean isDeviseConnecting = false;

    /** tap accept flag */
	private boolean isClickable = true;

	/** posts the delayed start of page 1; onPause takes a pending start back */
	private final Handler mHandler = new Handler();

	/**
	 * On success this fragment registers for device events and asks the activity to connect, so
	 * onConnect or a dialog cancel follows; on failure it returns home.
	 */
	@Override
	public void onSignIn(boolean isSuccess) {
		if (isSuccess) {
            mParentActivity.addDeviceListener(this);
            mParentActivity.bluetoothConnect();
		} else {
            backHome();
		}
	}

	@Override
	public void onSignOut(boolean success) {
		// Nop
	}

    @Override
    public void onError(GumSigninUtils.ERROR_TYPE error_type) {
        backHome();
    }

    @Override
    public void onConnectFail() {
        /* failed */
    }

    @Override
    public void onConnectTimeout() {
        /* failed */
    }

    @Override
    public void onConnect(GPAttachment gpAttachment) {
        // Clearing the flag here means the onPause that follows when this screen leaves pauses
        // animeSet instead of running backHome.
        mParentActivity.removeDeviceListener(this);
        isDeviseConnecting = false;

        /* Skip to select song (SelectSongFragment) */
        getFragmentManager().beginTransaction().remove(this).commit();
        // The fragment is removed and the top back-stack entry popped before SelectSongFragment is
        // pushed, so the song list takes that place rather than stacking above it.
        getFragmentManager().popBackStack();
        SelectSongFragment selectSongFragment = SelectSongFragment.newInstance(mParentActivity);
        // The four animations are enter, exit, pop-enter and pop-exit. The entry is named after
        // the class so later pops can find it.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_right_exit)
                .replace(R.id.main_container, selectSongFragment, SelectSongFragment.class.getName())
                .addToBackStack(SelectSongFragment.class.getName())
                .commit();
    }

    @Override
    public void onUpdateValue(GPAttachment gpAttachment) {
        /* connector value */
    }

    @Override
    public void onReConnect() {
        /* dialog re-connect */
    }

	@Override
	public void onDialogCancel() {
		L.d("onDialogCancel");
        backHome();
	}

	/**
	 * Pops every back-stack entry above the one named after HomeFragment; flag 0 keeps that entry
	 * itself. It runs on sign-in failure or error, a dialog cancel, and onPause while connecting,
	 * so the listener may already be removed.
	 */
	private void backHome() {
        /* failed */
        mParentActivity.removeDeviceListener(this);

        /* Back to Home */
        mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
	}

	/**
	 * Registers this fragment for the helper's callbacks. When isSignin() is false, one back-stack
	 * entry is popped at once; when true, only a log line is written here.
	 */
	private void singIn() {
        GumSigninUtils gsu = new GumSigninUtils(mParentActivity.getApplicationContext(), mParentActivity);
        gsu.onGumApiCallBack(this);
        if(gsu.isSignin()) {
            L.d("sign in ture");
        } else {
            mParentActivity.getFragmentManager().popBackStack();
        }
	}

	public static TutorialPlayFragment newInstance(HomeActivity parentActivity) {
		TutorialPlayFragment fragment = new TutorialPlayFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		// mParentActivity is static, so this sets it for every instance before attach; onAttach
		// later overwrites it with the activity actually attached.
		mParentActivity = parentActivity;
		return fragment;
	}

	public TutorialPlayFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_tutorial_play, container, false);
		if(null!=rootView) {
			nowPage=TutoPage.PAGE1;
			ImageSet(rootView);
			// Must follow ImageSet, because AnimationInit animates the views bound there.
			AnimationInit();
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isClickable stops a second tap from cancelling again before the next step
					// starts. Taps before the first step, while animeSet is still null, are
					// ignored.
					if((animeSet != null) && isClickable) {
						isClickable = false;
						// Cancel calls onAnimationCancel and then onAnimationEnd on this listener,
						// so one tap tidies the cut step and starts the next one at once.
						animeSet.cancel();
					}
				}
			});
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A tap that leads into PAGE10 leaves this false, because that branch returns before the
		// reset, so resuming enables taps again.
		isClickable = true;
		// A step paused by onPause continues where it stopped. On the first resume animeSet is
		// null, so run() is posted and step 1 starts after 1000 ms. If a step exists but is not
		// paused, the post plays whatever step nowPage holds.
		if(animeSet!=null && animeSet.isPaused()) {
			animeSet.resume();
		} else {
			mHandler.postDelayed(this,1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Takes back a start still pending from onResume, so a pause within that 1000 ms does not
		// launch a step while the screen is hidden.
		mHandler.removeCallbacks(this);
        // Leaving during sign-in or connection abandons it: the fail alert is closed, device
        // events are unregistered and the user is returned home.
        if (isDeviseConnecting) {
            BluetoothDialogs.getInstance().closeFailAlert();
            mParentActivity.removeDeviceListener(this);
            backHome();
        } else if(animeSet!=null) {
			animeSet.pause();
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a HomeActivity; every later use of mParentActivity
		// relies on it.
		mParentActivity = (HomeActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Bound by ImageSet and addressed directly by AnimationInit and onAnimationCancel. Each name
	 * keeps its screen number.
	 */
	ImageView toto1_howto;
	TextView toto1_asobi;

	ImageView tuto2_bar;
	ImageView tuto2_bar_yellow;
	ImageView tuto2_cursor;
	ImageView tuto2_txt;

	ImageView tuto3_violin;
	ImageView tuto3_drum;
	ImageView tuto3_guiter_effect;
	ImageView tuto3_violin_effect;
	ImageView tuto3_drum_effect;
	ImageView tuto3_txt;

	ImageView tuto5_upper;
	ImageView tuto5_middle;
	ImageView tuto5_inside;
	ImageView tuto5_txt_1;
	ImageView tuto5_txt_2;

	/**
	 * One container per tutorial screen, switched by alpha cross-fades; tuto5_denture is a part
	 * inside screen 5, not a screen.
	 */
	RelativeLayout tuto1_layout;
	RelativeLayout tuto2_layout;
	RelativeLayout tuto3_layout;
	RelativeLayout tuto4_layout;
	RelativeLayout tuto5_layout;
	RelativeLayout tuto5_denture;
	RelativeLayout tuto6_layout;
	RelativeLayout tuto7_layout;
	RelativeLayout tuto8_layout;

	/**
	 * Must run before AnimationInit and before any step plays, because both read these fields
	 * without null checks.
	 */
	private void ImageSet(View rootView) {
		toto1_howto = (ImageView) rootView.findViewById(R.id.tuto_lauout_1_howto);
		toto1_asobi = (TextView) rootView.findViewById(R.id.tuto_lauout_1_asobi);
		tuto1_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_1);

		tuto2_cursor = (ImageView) rootView.findViewById(R.id.tuto_lauout_base_cursor);
		tuto2_bar = (ImageView) rootView.findViewById(R.id.tuto_lauout_base_bar);
		tuto2_bar_yellow = (ImageView) rootView.findViewById(R.id.tuto_lauout_base_bar_yellow);
		tuto2_txt = (ImageView) rootView.findViewById(R.id.tuto_layout_2_txt);
		tuto2_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_2);

		tuto3_violin = (ImageView) rootView.findViewById(R.id.tuto_violin);
		tuto3_drum = (ImageView) rootView.findViewById(R.id.tuto_drum);
		tuto3_guiter_effect = (ImageView) rootView.findViewById(R.id.tuto_guiter_effect);
		tuto3_violin_effect = (ImageView) rootView.findViewById(R.id.tuto_violin_effect);
		tuto3_drum_effect = (ImageView) rootView.findViewById(R.id.tuto_drum_effect);
		tuto3_txt = (ImageView) rootView.findViewById(R.id.tuto_layout_3_txt);
		tuto3_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_3);

		tuto4_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_4);

		tuto5_txt_1 = (ImageView) rootView.findViewById(R.id.tuto_layout_5_txt_1);
		tuto5_txt_2 = (ImageView) rootView.findViewById(R.id.tuto_layout_5_txt_2);
		tuto5_denture = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_5_denturemold);
		tuto5_upper = (ImageView) rootView.findViewById(R.id.tuto_layout_5_upper_left);
		tuto5_middle = (ImageView) rootView.findViewById(R.id.tuto_layout_5_middle);
		tuto5_inside = (ImageView) rootView.findViewById(R.id.tuto_layout_5_inside);
		tuto5_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_5);

		tuto6_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_6);
		tuto7_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_7);
		tuto8_layout = (RelativeLayout) rootView.findViewById(R.id.tuto_layout_8);
	}

	/**
	 * Most steps end with a 1 ms animator that takes alpha from 1 to 1. Its start delay holds the
	 * step on screen before onAnimationEnd moves on.
	 */
	private void AnimationInit() {
		ObjectAnimator anime_tuto1_howto_s = ObjectAnimator.ofFloat(toto1_howto, "alpha", 0f, 1f).setDuration(1000);
		ObjectAnimator anime_tuto1_asobi_s = ObjectAnimator.ofFloat(toto1_asobi, "alpha", 0f, 1f).setDuration(1000);
		// Changes nothing but ends at 3000 + 1 ms, so anime_1 lasts 3001 ms although the fades
		// take 1000 ms.
		ObjectAnimator tuto1_delay = ObjectAnimator.ofFloat(toto1_howto,"alpha",1f,1f).setDuration(1);
		tuto1_delay.setStartDelay(3000);
		anime_1 = new AnimatorSet();
		anime_1.playTogether(anime_tuto1_howto_s,anime_tuto1_asobi_s,tuto1_delay);
		AnimatorSet tuto1_e = new AnimatorSet();
		tuto1_e.playTogether(
				ObjectAnimator.ofFloat(tuto1_layout,"alpha",1f,0f).setDuration(1000),
				ObjectAnimator.ofFloat(tuto2_layout,"alpha",0f,1f).setDuration(1000)
		);

		ObjectAnimator anime_tuto2_cursor_1 = ObjectAnimator.ofFloat(tuto2_cursor, "translationX", 0f,30f).setDuration(200);
		ObjectAnimator anime_tuto2_cursor_2 = ObjectAnimator.ofFloat(tuto2_cursor, "translationX", 30f,-30f).setDuration(400);
		ObjectAnimator anime_tuto2_cursor_3 = ObjectAnimator.ofFloat(tuto2_cursor, "translationX", -30f,0f).setDuration(200);
		// Six repeats give seven 400 ms swings, starting 30 to -30. The odd count ends at -30,
		// where cursor_3 starts, so the cursor phase takes 200 + 2800 + 200 = 3200 ms and ends at
		// 0.
		anime_tuto2_cursor_2.setRepeatCount(6);
		anime_tuto2_cursor_2.setRepeatMode(ValueAnimator.REVERSE);
		AnimatorSet anime_tuto2_cursor = new AnimatorSet();
		anime_tuto2_cursor.playSequentially(anime_tuto2_cursor_1,anime_tuto2_cursor_2,anime_tuto2_cursor_3);

		ObjectAnimator anime_tuto2_bar = ObjectAnimator.ofFloat(tuto2_bar, "scaleX", 1f,0.2f).setDuration(700);
		// Four 700 ms plays shrink and restore the bar twice, 2800 ms in all, ending at full
		// width.
		anime_tuto2_bar.setRepeatCount(3);
		anime_tuto2_bar.setRepeatMode(ValueAnimator.REVERSE);

		ObjectAnimator anime_tuto2_bar_yellow_1 = ObjectAnimator.ofFloat(tuto2_bar_yellow,"alpha",0f,1f).setDuration(200);
		// The start delay applies once, not per repeat. Each flash is 2 x 200 ms, giving 500 + 400
		// then 1000 + 400 = 2300 ms for both, ending hidden.
		anime_tuto2_bar_yellow_1.setStartDelay(500);
		anime_tuto2_bar_yellow_1.setRepeatCount(1);
		anime_tuto2_bar_yellow_1.setRepeatMode(ValueAnimator.REVERSE);

		ObjectAnimator anime_tuto2_bar_yellow_2 = ObjectAnimator.ofFloat(tuto2_bar_yellow,"alpha",0f,1f).setDuration(200);
		anime_tuto2_bar_yellow_2.setStartDelay(1000);
		anime_tuto2_bar_yellow_2.setRepeatCount(1);
		anime_tuto2_bar_yellow_2.setRepeatMode(ValueAnimator.REVERSE);


		AnimatorSet anime_tuto2_bar_yellow = new AnimatorSet();
		anime_tuto2_bar_yellow.playSequentially(
				anime_tuto2_bar_yellow_1,
				anime_tuto2_bar_yellow_2
		);

		ObjectAnimator anime_tuto2_txt_s = ObjectAnimator.ofFloat(tuto2_txt, "alpha", 0f, 1f).setDuration(500);
		anime_tuto2_txt_s.setStartDelay(100);
		ObjectAnimator anime_tuto2_delay = ObjectAnimator.ofFloat(tuto2_txt,"alpha",1f,1f).setDuration(1);
		// At 3501 ms this is the longest member of tuto2_tmp1, beating the 3200 ms cursor phase,
		// so it sets how long screen 2 stays up.
		anime_tuto2_delay.setStartDelay(3500);

		AnimatorSet tuto2_tmp1 = new AnimatorSet();
		tuto2_tmp1.playTogether(
				anime_tuto2_cursor,anime_tuto2_bar,anime_tuto2_bar_yellow,anime_tuto2_txt_s,anime_tuto2_delay
				);

		// Cross-fade, then screen 2 content: 1000 + 3501 = 4501 ms.
		anime_2 = new AnimatorSet();
		anime_2.playSequentially(
				tuto1_e,
				tuto2_tmp1
		);

		AnimatorSet tuto2_e = new AnimatorSet();
		tuto2_e.playTogether(ObjectAnimator.ofFloat(tuto2_layout,"alpha",1f,0f).setDuration(1000)
				,ObjectAnimator.ofFloat(tuto3_layout, "alpha", 0f, 1f).setDuration(1000)
		);


		//violin scale animation
		PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1.0f);
		PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1.0f);
		// The violin and drum animators share both scale holders, so the two icons grow
		// identically.
		ObjectAnimator violinAnime1 = ObjectAnimator.ofPropertyValuesHolder(tuto3_violin, holderX, holderY).setDuration(1000);
		// One repeat in the default restart mode grows the icon from 0 to full twice, taking 2000
		// ms and ending at full size.
		violinAnime1.setRepeatCount(1);

		//drum scale animation
		ObjectAnimator drumAnime1 = ObjectAnimator.ofPropertyValuesHolder(tuto3_drum, holderX, holderY).setDuration(1000);
		drumAnime1.setRepeatCount(1);

		//3種類のエフェクトアニメーション生成
		anime_tuto3_violin_effect = new AnimationDrawable();
		anime_tuto3_guiter_effect = new AnimationDrawable();
		anime_tuto3_drum_effect = new AnimationDrawable();

		// Frames _00 to _19 are looked up by name at run time, so each must exist as a drawable in
		// this package. At 50 ms each, one cycle takes 20 x 50 = 1000 ms.
		for(int i=0;i<20;i++) {
			String name = String.format("band_anime_spectre_%02d",i);
			int resId = getResources().getIdentifier(name,"drawable",mParentActivity.getPackageName());
			// The same decoded bitmap becomes the frame in all three drawables, so 20 decodes
			// serve all three effects.
			BitmapDrawable bitmap = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resId));
			anime_tuto3_violin_effect.addFrame(bitmap,50);
			anime_tuto3_guiter_effect.addFrame(bitmap,50);
			anime_tuto3_drum_effect.addFrame(bitmap,50);
		}

		// Looping, so the effects keep cycling once they are started in step 3.
		anime_tuto3_violin_effect.setOneShot(false);
		anime_tuto3_guiter_effect.setOneShot(false);
		anime_tuto3_drum_effect.setOneShot(false);

		tuto3_violin_effect.setImageDrawable(anime_tuto3_violin_effect);
		tuto3_guiter_effect.setImageDrawable(anime_tuto3_guiter_effect);
		tuto3_drum_effect.setImageDrawable(anime_tuto3_drum_effect);


		ObjectAnimator anime_tuto3_txt = ObjectAnimator.ofFloat(tuto3_txt,"alpha",0f,1f).setDuration(200);

		ObjectAnimator anime_tuto3_delay = ObjectAnimator.ofFloat(tuto3_layout,"alpha",1f,1f).setDuration(1);
		// Holds screen 3 for 3501 ms, longer than the 2000 ms icon growth.
		anime_tuto3_delay.setStartDelay(3500);

		AnimatorSet anime_3_tmp = new AnimatorSet();
		anime_3_tmp.playTogether(violinAnime1,drumAnime1,anime_tuto3_txt,anime_tuto3_delay);

		// 1000 + 3501 = 4501 ms. The spectrum effects are not part of this set; AnimationManager
		// starts them separately.
		anime_3 = new AnimatorSet();
		anime_3.playSequentially(
				tuto2_e,
				anime_3_tmp
		);

		AnimatorSet anime_tuto3_e = new AnimatorSet();
		// Screen 3 fades out in 500 ms while screen 4 fades in over 1000 ms, so this set takes
		// 1000 ms.
		anime_tuto3_e.playTogether(ObjectAnimator.ofFloat(tuto3_layout,"alpha",1f,0f).setDuration(500)
				,ObjectAnimator.ofFloat(tuto4_layout,"alpha",0f,1f).setDuration(1000));

		ObjectAnimator anime_tuto4_delay = ObjectAnimator.ofFloat(tuto4_layout,"alpha",1f,1f).setDuration(1);
		anime_tuto4_delay.setStartDelay(3500);
		// Screen 4 has no content animation, only the 3501 ms hold, for 4501 ms in all.
		anime_4 = new AnimatorSet();
		anime_4.playSequentially(
				anime_tuto3_e,
				anime_tuto4_delay
		);

		AnimatorSet anime_tuto4_e = new AnimatorSet();
		ObjectAnimator tuto4_tmp = ObjectAnimator.ofFloat(tuto4_layout,"alpha",1f,0f).setDuration(1000);
		ObjectAnimator tuto5_tmp_start = ObjectAnimator.ofFloat(tuto5_layout, "alpha",0f , 1f).setDuration(1000);
		anime_tuto4_e.playTogether(tuto4_tmp,tuto5_tmp_start);

		ObjectAnimator anime_tuto5_denture_1 = ObjectAnimator.ofFloat(tuto5_denture,"alpha",0f,1f).setDuration(400);
		ObjectAnimator anime_tuto5_denture_2 = ObjectAnimator.ofFloat(tuto5_denture,"alpha",1f,0f).setDuration(400);
		// The denture fades in over 400 ms, stays for 2000 ms and fades out in 400 ms: 2800 ms.
		anime_tuto5_denture_2.setStartDelay(2000);
		AnimatorSet anime_tuto5_denture = new AnimatorSet();
		anime_tuto5_denture.playSequentially(anime_tuto5_denture_1,anime_tuto5_denture_2);

		ObjectAnimator anime_tuto5_upper = ObjectAnimator.ofFloat(tuto5_upper,"alpha",0f,1f).setDuration(400);
		anime_tuto5_upper.setRepeatMode(ValueAnimator.REVERSE);
		// Seven repeats make eight 400 ms plays, 3200 ms, ending hidden. That matches the length
		// of both anime_5_tmp and anime_6_tmp.
		anime_tuto5_upper.setRepeatCount(7);

		ObjectAnimator anime_tuto5_middle_scale = ObjectAnimator.ofPropertyValuesHolder(tuto5_middle
				,PropertyValuesHolder.ofFloat("scaleX",0f,1f),
				PropertyValuesHolder.ofFloat("scaleY",0f,1f));
		anime_tuto5_middle_scale.setDuration(500);
		// The part scales in from 400 ms over 500 ms, then after 1000 ms more fades out over 500
		// ms: 2400 ms.
		anime_tuto5_middle_scale.setStartDelay(400);

		ObjectAnimator anime_tuto5_middle_alpha = ObjectAnimator.ofFloat(tuto5_middle,"alpha",1f,0f);
		anime_tuto5_middle_alpha.setDuration(500);
		anime_tuto5_middle_alpha.setStartDelay(1000);

		ObjectAnimator anime_tuto5_inside_scale = ObjectAnimator.ofPropertyValuesHolder(tuto5_inside
				,PropertyValuesHolder.ofFloat("scaleX",0f,1f),
				PropertyValuesHolder.ofFloat("scaleY",0f,1f));
		anime_tuto5_inside_scale.setDuration(500);
		// Same shape as the middle part but starting later: 1200 + 500 + 1000 + 500 = 3200 ms.
		anime_tuto5_inside_scale.setStartDelay(1200);

		ObjectAnimator anime_tuto5_inside_alpha = ObjectAnimator.ofFloat(tuto5_inside,"alpha",1f,0f);
		anime_tuto5_inside_alpha.setDuration(500);
		anime_tuto5_inside_alpha.setStartDelay(1000);

		AnimatorSet anime_tuto5_position_m = new AnimatorSet();
		anime_tuto5_position_m.playSequentially(anime_tuto5_middle_scale,anime_tuto5_middle_alpha);

		AnimatorSet anime_tuto5_position_i = new AnimatorSet();
		anime_tuto5_position_i.playSequentially(anime_tuto5_inside_scale,anime_tuto5_inside_alpha);

		ObjectAnimator anime_tuto5_txt_1_1 = ObjectAnimator.ofFloat(tuto5_txt_1,"alpha",0f,1f).setDuration(200);
		anime_tuto5_txt_1_1.setStartDelay(200);
		ObjectAnimator anime_tuto5_txt_1_2 = ObjectAnimator.ofFloat(tuto5_txt_1,"alpha",1f,0f).setDuration(200);
		anime_tuto5_txt_1_2.setStartDelay(2000);

		ObjectAnimator anime_tuto5_txt_2_1 = ObjectAnimator.ofFloat(tuto5_txt_2,"alpha",0f,1f).setDuration(200);
		anime_tuto5_txt_2_1.setStartDelay(800);
		ObjectAnimator anime_tuto5_txt_2_2  = ObjectAnimator.ofFloat(tuto5_txt_2,"alpha",1f,0f).setDuration(200);
		anime_tuto5_txt_2_2.setStartDelay(2000);

		AnimatorSet anime_tuto5_txt_1 = new AnimatorSet();
		anime_tuto5_txt_1.playSequentially(anime_tuto5_txt_1_1,anime_tuto5_txt_1_2);

		AnimatorSet anime_tuto5_txt_2 = new AnimatorSet();
		anime_tuto5_txt_2.playSequentially(anime_tuto5_txt_2_1,anime_tuto5_txt_2_2);

		AnimatorSet anime_5_tmp = new AnimatorSet();
		// The first caption shows at 200 ms and hides at 2400 ms, 2600 ms in all, so the blinking
		// part's 3200 ms sets the length.
		anime_5_tmp.playTogether(anime_tuto5_denture,anime_tuto5_position_m,anime_tuto5_upper,anime_tuto5_txt_1);

		ObjectAnimator anime_tuto5_delay = ObjectAnimator.ofFloat(tuto5_layout, "alpha", 1f, 1f).setDuration(1);
		anime_tuto5_delay.setStartDelay(800);

		// Cross-fade from screen 4, 3200 ms of content, then an 801 ms hold: 5001 ms.
		anime_5 = new AnimatorSet();
		anime_5.playSequentially(anime_tuto4_e
				,anime_5_tmp
				,anime_tuto5_delay
		);

		AnimatorSet anime_6_tmp = new AnimatorSet();
		// Reuses the denture, upper-part and hold animators of step 5, so changing any of them
		// changes both steps. The second caption shows from 1000 ms.
		anime_6_tmp.playTogether(anime_tuto5_denture,anime_tuto5_position_i,anime_tuto5_upper,anime_tuto5_txt_2);

		anime_6 = new AnimatorSet();
		// 3200 ms of content plus the shared 801 ms hold makes 4001 ms. There is no cross-fade,
		// because screen 5 stays up.
		anime_6.playSequentially(anime_6_tmp,anime_tuto5_delay);

		AnimatorSet anime7_s = new AnimatorSet();
		anime7_s.playTogether(ObjectAnimator.ofFloat(tuto5_layout,"alpha",1f,0f).setDuration(1000)
				, ObjectAnimator.ofFloat(tuto6_layout,"alpha",0f,1f).setDuration(1000)
		);

		ObjectAnimator anime_7_delay = ObjectAnimator.ofFloat(tuto6_layout,"alpha",1f,1f).setDuration(1);
		anime_7_delay.setStartDelay(4000);

		// Screen 5 to 6 cross-fade, then a 4001 ms hold: 5001 ms. anime_8 and anime_9 repeat this
		// pattern for screens 7 and 8.
		anime_7 = new AnimatorSet();
		anime_7.playSequentially(anime7_s,anime_7_delay);

		AnimatorSet anime8_s = new AnimatorSet();
		anime8_s.playTogether(ObjectAnimator.ofFloat(tuto6_layout,"alpha",1f,0f).setDuration(1000)
				, ObjectAnimator.ofFloat(tuto7_layout,"alpha",0f,1f).setDuration(1000)
		);

		ObjectAnimator anime_8_delay = ObjectAnimator.ofFloat(tuto7_layout,"alpha",1f,1f).setDuration(1);
		anime_8_delay.setStartDelay(4000);

		anime_8 = new AnimatorSet();
		anime_8.playSequentially(anime8_s,anime_8_delay);

		AnimatorSet anime9_s = new AnimatorSet();
		anime9_s.playTogether(ObjectAnimator.ofFloat(tuto7_layout,"alpha",1f,0f).setDuration(1000)
				, ObjectAnimator.ofFloat(tuto8_layout,"alpha",0f,1f).setDuration(1000)
		);

		ObjectAnimator anime_9_delay = ObjectAnimator.ofFloat(tuto8_layout,"alpha",1f,1f).setDuration(1);
		anime_9_delay.setStartDelay(4000);

		anime_9 = new AnimatorSet();
		anime_9.playSequentially(anime9_s,anime_9_delay);

		//最初に一度だけUIを反映
		ObjectAnimator anime_tuto2_bar_yellow_ini = ObjectAnimator.ofFloat(tuto2_bar_yellow, "alpha", 1f, 0f).setDuration(1);
		// Each _ini animator lasts 1 ms and ends at alpha 0 or scale 0, leaving its view hidden
		// until its step animates it. None touches screen 1, which anime_1 fades in.
		anime_tuto2_bar_yellow_ini.start();

		ObjectAnimator anime_tuto2_txt_s_ini = ObjectAnimator.ofFloat(tuto2_txt, "alpha", 1f, 0f).setDuration(1);
		anime_tuto2_txt_s_ini.start();

		ObjectAnimator tuto2_e_ini = ObjectAnimator.ofFloat(tuto2_layout, "alpha", 1f, 0f).setDuration(1);
		tuto2_e_ini.start();

		ObjectAnimator violinAnime1_ini = ObjectAnimator.ofPropertyValuesHolder(tuto3_violin
				,PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0f),
				PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0f)).setDuration(1);
		violinAnime1_ini.start();

		//drum scale animation
		ObjectAnimator drumAnime1_ini = ObjectAnimator.ofPropertyValuesHolder(tuto3_drum
				,PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0f),
				PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0f)).setDuration(1);
		drumAnime1_ini.start();

		ObjectAnimator anime_tuto3_e_ini = ObjectAnimator.ofFloat(tuto3_layout,"alpha",1f,0f).setDuration(1);
		anime_tuto3_e_ini.start();

		ObjectAnimator anime_tuto3_txt_ini = ObjectAnimator.ofFloat(tuto3_txt,"alpha",1f,0f).setDuration(1);
		anime_tuto3_txt_ini.start();

		ObjectAnimator anime_tuto4_e_ini = ObjectAnimator.ofFloat(tuto4_layout,"alpha",1f,0f).setDuration(1);
		anime_tuto4_e_ini.start();

		ObjectAnimator anime_tuto5_uf = ObjectAnimator.ofFloat(tuto5_layout,"alpha",1f,0f).setDuration(1);
		anime_tuto5_uf.start();

		ObjectAnimator anime_tuto5_denture_ini = ObjectAnimator.ofFloat(tuto5_denture,"alpha",1f,0f).setDuration(1);
		anime_tuto5_denture_ini.start();

		ObjectAnimator anime_tuto5_position_m_ini = ObjectAnimator.ofPropertyValuesHolder(tuto5_middle
				,PropertyValuesHolder.ofFloat("scaleX",1f,0f),
				PropertyValuesHolder.ofFloat("scaleY",1f,0f));
		anime_tuto5_position_m_ini.setDuration(1);
		anime_tuto5_position_m_ini.start();

		ObjectAnimator anime_tuto5_position_i_ini = ObjectAnimator.ofPropertyValuesHolder(tuto5_inside
				,PropertyValuesHolder.ofFloat("scaleX",1f,0f),
				PropertyValuesHolder.ofFloat("scaleY",1f,0f));
		anime_tuto5_position_i_ini.setDuration(1);
		anime_tuto5_position_i_ini.start();

		ObjectAnimator anime_tuto5_txt_1_ini = ObjectAnimator.ofFloat(tuto5_txt_1,"alpha",1f,0f).setDuration(1);
		anime_tuto5_txt_1_ini.start();
		ObjectAnimator anime_tuto5_txt_2_ini = ObjectAnimator.ofFloat(tuto5_txt_2,"alpha",1f,0f).setDuration(1);
		anime_tuto5_txt_2_ini.start();

		ObjectAnimator anime_tuto5_layout_ini = ObjectAnimator.ofFloat(tuto5_layout, "alpha", 1f, 0f).setDuration(1);
		anime_tuto5_layout_ini.start();

		ObjectAnimator anime_tuto6_layout_ini = ObjectAnimator.ofFloat(tuto6_layout, "alpha", 1f, 0f).setDuration(1);
		anime_tuto6_layout_ini.start();


		ObjectAnimator anime_tuto7_layout_ini = ObjectAnimator.ofFloat(tuto7_layout, "alpha", 1f, 0f).setDuration(1);
		anime_tuto7_layout_ini.start();

		ObjectAnimator anime_tuto8_layout_ini = ObjectAnimator.ofFloat(tuto8_layout, "alpha", 1f, 0f).setDuration(1);
		anime_tuto8_layout_ini.start();
	}

	/**
	 * Posted by onResume through mHandler; plays whatever step nowPage holds.
	 */
	@Override
	public void run() {
		AnimationManager();
	}

	/**
	 * Playing one set through playSequentially or playTogether plays it the same way. This
	 * fragment is the only listener on animeSet.
	 */
	private void AnimationManager() {
		animeSet = new AnimatorSet();
		animeSet.addListener(this);
		switch(nowPage) {
			case PAGE1:
				animeSet.playSequentially(anime_1);
				// Animating alpha does not change visibility, so the two texts are made visible
				// when step 1 starts.
				toto1_howto.setVisibility(View.VISIBLE);
				toto1_asobi.setVisibility(View.VISIBLE);
				nowPage=TutoPage.PAGE2;
				break;

			case PAGE2:
				animeSet.playTogether(anime_2);
				nowPage=TutoPage.PAGE3;
				break;
			case PAGE3:
				// Starts the effects 1000 ms into step 3, when the cross-fade from screen 2 ends.
				// It uses its own Handler, so onPause's removeCallbacks does not withdraw it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						anime_tuto3_violin_effect.start();
						anime_tuto3_guiter_effect.start();
						anime_tuto3_drum_effect.start();
					}
				},1000);

				animeSet.playTogether(anime_3);
				nowPage=TutoPage.PAGE4;
				break;
			case PAGE4:
				animeSet.playTogether(anime_4);
				nowPage=TutoPage.PAGE5;
				break;
			case PAGE5:
				animeSet.playTogether(anime_5);
				nowPage=TutoPage.PAGE6;
				break;
			case PAGE6:
				animeSet.playTogether(anime_6);
				nowPage=TutoPage.PAGE7;
				break;
			case PAGE7:
				animeSet.playTogether(anime_7);
				nowPage=TutoPage.PAGE8;
				break;
			case PAGE8:
				animeSet.playTogether(anime_8);
				nowPage=TutoPage.PAGE9;
				break;
			case PAGE9:
				animeSet.playTogether(anime_9);
				nowPage=TutoPage.PAGE10;
				break;
			// Reached when step 9 ends or is cut. The flag marks the sign-in and connect phase,
			// which onPause abandons and onConnect clears.
			case PAGE10:
                // sign in, then connect the device
                isDeviseConnecting = true;
                singIn();
                // Returns before start, so animeSet remains the ended step 9 set and isClickable
                // keeps its value.
                return;
			default:
				break;
		}
		animeSet.start();
		isClickable = true;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		L.d("onAnimationStart");
	}

	/**
	 * Fires both when a step plays to its end and after a tap cancels it, so each end advances
	 * exactly one step.
	 */
	@Override
	public void onAnimationEnd(Animator animator) {
		AnimationManager();
	}

	/**
	 * nowPage is already one past the cut step. A cut cross-fade stops at its current values, so
	 * each case tidies what that step left half done.
	 */
	@Override
	public void onAnimationCancel(Animator animator) {
		L.d("onAnimationCancel");
		switch (nowPage) {
			// Step 2 cut: screen 1 is hidden, and the yellow bar, cursor and bar snap to their
			// resting values instead of staying mid-move.
			case PAGE3:
				tuto1_layout.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(tuto2_bar_yellow, "alpha", 0f, 0f).setDuration(1).start();
				ObjectAnimator.ofFloat(tuto2_cursor, "translationX", 0f, 0f).setDuration(1).start();
				ObjectAnimator.ofFloat(tuto2_bar, "scaleX", 1f, 1f).setDuration(1).start();
				break;
			case PAGE4:
				tuto2_layout.setVisibility(View.GONE);
				break;
			case PAGE5:
				tuto3_layout.setVisibility(View.GONE);
				break;
			// Step 5 cut: screen 4 is hidden and screen 5 shown. Step 6 has no case because screen
			// 5 stays up through it.
			case PAGE6:
				tuto4_layout.setVisibility(View.GONE);
				tuto5_layout.setVisibility(View.VISIBLE);
				break;
			// Pages 6 to 9 show layouts 5 to 8, so each cut cross-fade hides the layout before.
			case PAGE8:
				tuto5_layout.setVisibility(View.GONE);
				break;
			case PAGE9:
				tuto6_layout.setVisibility(View.GONE);
				break;
			// Step 9 cut: the last screen is forced to full alpha, because sign-in follows and no
			// later step finishes its fade-in.
			case PAGE10:
				tuto7_layout.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(tuto8_layout, "alpha", 1f, 1f).setDuration(1).start();
				break;
			default:
				break;
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
		L.d("onAnimationRepeat");
	}
}
