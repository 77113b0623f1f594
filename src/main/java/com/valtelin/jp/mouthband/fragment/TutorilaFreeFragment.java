/*
 * Plays a timed, tap-to-skip tutorial of animated pages, then signs in and waits for a device
 * connection before replacing itself with FreeSelectFragment. onCreateView finds the views,
 * prebuilds one animator set per page and hides every page layer. onResume posts the fragment
 * itself as a Runnable, so run() starts the first page a second later. AnimationManager wraps the
 * current page's set in a fresh AnimatorSet that this fragment listens to, advances nowPage and
 * starts it, and each onAnimationEnd calls it again, so pages chain until PAGE8 sets
 * isDeviseConnecting and calls singIn. A tap cancels the running page, and onAnimationCancel hides
 * it before the end callback moves on. Sign-in and device callbacks use the static
 * mParentActivity, and a failure, a cancelled dialog or a pause while connecting pops back to
 * HomeFragment.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.GumSigninUtils;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;

/**
 * Acts as its own Runnable (delayed page start), animator listener (page chaining), sign-in
 * callback and device listener, so all of these share the fields below.
 */
public class TutorilaFreeFragment extends Fragment implements Runnable, Animator.AnimatorListener, GumSigninUtils.OnSignin,HomeActivity.OnDeviceListener{

    /**
     * Static, so every instance shares it; newInstance and onAttach both overwrite it, and the
     * callbacks, AnimationInit and getMove all read it.
     */
    static private HomeActivity mParentActivity;

    /**
     * Views bound by ImageSet; the tuto_layout_N groups and tuto_txt_N captions are shown and
     * hidden through alpha, while onAnimationCancel sets skipped ones GONE.
     */
    ImageView tuto_guiter;
    ImageView tuto_txt_1;
    ImageView tuto_txt_2;
    RelativeLayout tuto_layout_2;
    ImageView tuto_txt_3;
    ImageView denture;
    RelativeLayout tuto_layout_3;
    ImageView tuto_txt_4;
    LinearLayout tuto4_selecter;
    ImageView tuto4_arrow;
    RelativeLayout tuto_layout_4;
    View tuto_layout_4_s;

    RelativeLayout tuto_layout_5;
    ImageView tuto_txt_5;
    RelativeLayout tuto_layout_6;
    ImageView tuto_txt_6;
    RelativeLayout tuto_layout_7;
    ImageView tuto_txt_7;

    /**
     * Built once in AnimationInit: anime_tuto1 to anime_tuto7 play the pages in order,
     * anime_denture blinks alongside anime_tuto3, and animeSet is the wrapper AnimationManager
     * rebuilds for each page and the one a tap cancels.
     */
    AnimationDrawable anime_tuto_guiter;
    AnimatorSet anime_tuto1;
    AnimatorSet anime_tuto2;
    ObjectAnimator anime_denture;
    AnimatorSet anime_tuto3;
    AnimatorSet anime_tuto4;
    AnimatorSet anime_tuto5;
    AnimatorSet anime_tuto6;
    AnimatorSet anime_tuto7;
    AnimatorSet animeSet;

    /**
     * True from PAGE8 until onConnect; while set, onResume re-runs sign-in instead of animating,
     * and onPause returns to HomeFragment.
     */
    private boolean isDeviseConnecting = false;
    /**
     * Set false by a tap so one page is cancelled only once; AnimationManager sets it true after
     * starting the next page, and onResume resets it.
     */
    private boolean isClickable = true;
    // Posts the delayed start of the first page; onPause takes a pending start back.
    private final Handler mHandler = new Handler();

    @Override
    public void onSignIn(boolean isSuccess) {
        if (isSuccess) {
            mParentActivity.addDeviceListener(this);
            mParentActivity.bluetoothConnect();
        }else {
            backHome();
        }
    }
    @Override
    public void onSignOut(boolean isSuccess) {
    }

    @Override
    public void onError(GumSigninUtils.ERROR_TYPE e) {
        backHome();
    }

    @Override
    public void onConnectFail() {
    }

    @Override
    public void onConnectTimeout() {
    }

    @Override
    public void onConnect(GPAttachment attachment) {
        isDeviseConnecting = false;
        mParentActivity.removeDeviceListener(this);
        getFragmentManager().beginTransaction()
                .remove(this).commit();
        getFragmentManager().popBackStack();

        FreeSelectFragment selectFragment
                = FreeSelectFragment.newInstance(mParentActivity);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_right_enter,R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_left_enter,R.anim.fragment_slide_right_exit
                )
                .replace(R.id.main_container,
                        selectFragment,
                        FreeSelectFragment.class.getName())
                .addToBackStack(FreeSelectFragment.class.getName())
                .commit();
    }

    @Override
    public void onUpdateValue(GPAttachment attachment) {

    }

    @Override
    public void onReConnect() {

    }

    @Override
    public void onDialogCancel() {
        backHome();
    }

    /**
     * Unregisters from device events, then pops every entry above HomeFragment's back-stack entry;
     * flag 0 keeps HomeFragment's own entry.
     */
    private void backHome(){
        mParentActivity.removeDeviceListener(this);
        mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
    }

    private void singIn(){
        // Called at PAGE8 and again from onResume while connecting. This fragment is registered
        // for the sign-in callbacks before the state is checked; when not signed in, only the top
        // back-stack entry is popped.
        GumSigninUtils gsu = new GumSigninUtils(mParentActivity.getApplicationContext(), mParentActivity);
        gsu.onGumApiCallBack(this);
        if (gsu.isSignin()) {
            L.d("sign in ture");
        } else {
            mParentActivity.getFragmentManager().popBackStack();
        }
    }

    /**
     * Stores the activity in the static field and attaches an empty Bundle; onAttach later
     * replaces the field with the activity the fragment is actually attached to.
     */
    static public TutorilaFreeFragment newInstance(HomeActivity parentActivity) {
        TutorilaFreeFragment fragment = new TutorilaFreeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        mParentActivity = parentActivity;
        return fragment;
    }

    public TutorilaFreeFragment() {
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
        View rootView =  inflater.inflate(R.layout.fragment_tutorial_free, container, false);

        if(rootView != null){
            // Each new view starts at the first page, so a recreated view replays the whole
            // tutorial.
            nowPage = TutoPage.PAGE1;

            // ImageSet must run before AnimationInit, which binds its animators to the views found
            // here.
            ImageSet(rootView);
            AnimationInit();

           // A tap anywhere cancels the running page: AnimatorSet.cancel calls onAnimationCancel,
           // which hides that page, and then onAnimationEnd, which starts the next one.
           rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animeSet != null && isClickable) {
                        isClickable = false;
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
        if (isDeviseConnecting) {
            singIn();
        }else{
            isClickable = true;
            if (animeSet != null && animeSet.isPaused()){
                animeSet.resume();
            }else{
                mHandler.postDelayed(this, 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a start still waiting in the handler so it cannot fire while paused.
        mHandler.removeCallbacks(this);
        if (isDeviseConnecting) {
            // Leaving during the connecting stage closes the progress and failure dialogs and
            // returns to the home screen.
            BluetoothDialogs.getInstance().closeProgress(mParentActivity);
            BluetoothDialogs.getInstance().closeFailAlert();
            mParentActivity.removeDeviceListener(this);
            backHome();
        }else{
            L.d("onPause:"+(animeSet != null && animeSet.isRunning()));
            // Only a running set is paused, so onResume can tell a paused page, which it resumes,
            // from a finished one, after which it posts run().
            if (animeSet != null && animeSet.isRunning()) {
                L.d("pause");
                animeSet.pause();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity is a HomeActivity.
        mParentActivity = (HomeActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * AnimationManager advances one step per call, so while a page plays, nowPage already holds
     * the value after it.
     */
    enum TutoPage {
        PAGE1,
        PAGE2,
        PAGE3,
        PAGE4,
        PAGE5,
        PAGE6,
        PAGE7,
        PAGE8,
        PAGE9,
    }
    /**
     * Set to PAGE1 in onCreateView; AnimationManager reads it to pick the page to play, and
     * onAnimationCancel reads it to pick the layers to hide.
     */
    TutoPage nowPage;

    /**
     * Only looks views up; AnimationInit sets their starting alpha and offsets.
     */
    private void ImageSet (View rootView) {
        tuto_guiter = (ImageView)rootView.findViewById(R.id.free_anime_guiter);
        tuto_txt_1 = (ImageView)rootView.findViewById(R.id.tuto_layout_1);

        tuto_txt_2 = (ImageView)rootView.findViewById(R.id.tuto_txt_2);
        tuto_layout_2 = (RelativeLayout)rootView.findViewById(R.id.tuto_layout_2);

        tuto_txt_3 = (ImageView)rootView.findViewById(R.id.tuto_txt_3);
        denture = (ImageView)rootView.findViewById(R.id.tuto_layout_3_upper_rigth);
        tuto_layout_3 = (RelativeLayout)rootView.findViewById(R.id.tuto_layout_3);

        tuto4_selecter = (LinearLayout)rootView.findViewById(R.id.animation_select_layout);
        tuto4_arrow =(ImageView)rootView.findViewById(R.id.free_selecter_visible_image);
        tuto_txt_4 = (ImageView)rootView.findViewById(R.id.tuto_txt_4);
        tuto_layout_4 =(RelativeLayout)rootView.findViewById(R.id.tuto_layout_4);
        tuto_layout_4_s =rootView.findViewById(R.id.tuto_layout_4_s);


        tuto_layout_5 = (RelativeLayout)rootView.findViewById(R.id.tuto_layout_5);
        tuto_txt_5 = (ImageView)rootView.findViewById(R.id.tuto_txt_5);

        tuto_layout_6 = (RelativeLayout)rootView.findViewById(R.id.tuto_layout_6);
        tuto_txt_6 = (ImageView)rootView.findViewById(R.id.tuto_txt_6);

        tuto_layout_7 = (RelativeLayout)rootView.findViewById(R.id.tuto_layout_7);
        tuto_txt_7 = (ImageView)rootView.findViewById(R.id.tuto_txt_7);


    }

    private void AnimationInit(){
        // Builds a 22-frame one-shot animation from drawables band_anime_guitar_in_00, _02 up to
        // _42 (i*2 steps by two); at 60 ms a frame it runs 1320 ms.
        anime_tuto_guiter = new AnimationDrawable();
        for(int i = 0; i < 22; i++){
            String name = String.format("band_anime_guitar_in_%02d", i*2);
            // The id is resolved by name at runtime, so each frame must exist as a drawable under
            // that name in this package.
            int id = getResources().getIdentifier(name, "drawable", mParentActivity.getPackageName());
            BitmapDrawable bitmap = new BitmapDrawable(
                    getResources(),
                    BitmapFactory.decodeResource(getResources(), id)
            );
            anime_tuto_guiter.addFrame(bitmap, 60);
        }
        // One-shot, so the guitar stops on its last frame; it is started only on PAGE1.
        anime_tuto_guiter.setOneShot(true);
        tuto_guiter.setImageDrawable(anime_tuto_guiter);

        //page2
        ObjectAnimator tuto1_s = ObjectAnimator.ofFloat(tuto_txt_1, "alpha", 0f, 1f).setDuration(1000);
        // anime_tuto1 fades the first caption in after 1 s and out after a 2 s hold:
        // 1000+1000+2000+1000 = 5000 ms.
        tuto1_s.setStartDelay(1000);
        ObjectAnimator tuto1_e = ObjectAnimator.ofFloat(tuto_txt_1, "alpha", 1f, 0f).setDuration(1000);
        tuto1_e.setStartDelay(2000);
        anime_tuto1 = new AnimatorSet();
        anime_tuto1.playSequentially(
                tuto1_s,
                tuto1_e
        );

        //page3
        ObjectAnimator tuto2_layout_s = ObjectAnimator.ofFloat(tuto_layout_2, "alpha", 0f, 1f).setDuration(1000);
        ObjectAnimator tuto2_txt_s = ObjectAnimator.ofFloat(tuto_txt_2, "alpha", 0f, 1f).setDuration(1000);
        tuto2_txt_s.setStartDelay(2000);
        ObjectAnimator tuto2_txt_e = ObjectAnimator.ofFloat(tuto_txt_2, "alpha", 1f, 0f).setDuration(1000);
        tuto2_txt_e.setStartDelay(3000);
        // A 1 ms animator from 1 to 1 changes nothing visible; its 2000 ms start delay only holds
        // the page before the set ends, so anime_tuto2 lasts 1000+3000+4000+2001 = 10001 ms.
        ObjectAnimator tuto2_delay = ObjectAnimator.ofFloat(tuto_layout_2, "alpha", 1f, 1f).setDuration(1);
        tuto2_delay.setStartDelay(2000);
        anime_tuto2 = new AnimatorSet();
        anime_tuto2.playSequentially(
                tuto2_layout_s,
                tuto2_txt_s,
                tuto2_txt_e,
                tuto2_delay
        );

        //page4(tuto2_layout_e & tuto3_layout_s)
        ObjectAnimator tuto2_layout_e = ObjectAnimator.ofFloat(tuto_layout_2, "alpha", 1f, 0f).setDuration(1000);
        // Played together, the second layer fades out while the third fades in over the same 1000
        // ms.
        ObjectAnimator tuto3_layout_s = ObjectAnimator.ofFloat(tuto_layout_3, "alpha", 0f, 1f).setDuration(1000);
        AnimatorSet tuto2_end = new AnimatorSet();
        tuto2_end.playTogether(
                tuto2_layout_e,
                tuto3_layout_s
        );
        // REVERSE with 10 repeats gives 11 plays of 800 ms (8800 ms), alternating up and down and
        // ending on the eleventh, forward play at alpha 1.
        anime_denture = ObjectAnimator.ofFloat(denture, "alpha", 0f, 1f).setDuration(800);
        anime_denture.setRepeatMode(ValueAnimator.REVERSE);
        anime_denture.setRepeatCount(10);
        ObjectAnimator tuto3_txt_s = ObjectAnimator.ofFloat(tuto_txt_3, "alpha", 0f, 1f).setDuration(1000);
        tuto3_txt_s.setStartDelay(1000);
        ObjectAnimator tuto3_txt_e = ObjectAnimator.ofFloat(tuto_txt_3, "alpha", 1f, 0f).setDuration(1000);
        tuto3_txt_e.setStartDelay(3000);
        ObjectAnimator tuto3_delay = ObjectAnimator.ofFloat(tuto_layout_3, "alpha", 1f, 1f).setDuration(1);
        tuto3_delay.setStartDelay(2000);
        // anime_tuto3 lasts 1000+2000+4000+2001 = 9001 ms; AnimationManager plays it together with
        // anime_denture, so the page ends after the longer 9001 ms.
        anime_tuto3 = new AnimatorSet();
        anime_tuto3.playSequentially(
                tuto2_end,
                tuto3_txt_s,
                tuto3_txt_e,
                tuto3_delay
        );

        //page5(tuto3_layout_e & tuto4_layout_s & tuto4_layout_selectibutton)
        ObjectAnimator tuto3_layout_e = ObjectAnimator.ofFloat(tuto_layout_3, "alpha", 1f, 0f).setDuration(1000);

        // Fades page 3 out and tuto_layout_4_s in; that view fades out again as tuto_layout_4
        // fades in.
        AnimatorSet tuto3_end = new AnimatorSet();
        tuto3_end.playTogether(
                tuto3_layout_e,
                ObjectAnimator.ofFloat(tuto_layout_4_s, "alpha", 0f, 1f).setDuration(1000)
        );
        // getMove() is negative, so the arrow rises by the slide offset and turns half a circle
        // while the selector, parked at -getMove() during setup, slides to 0. With scaledDensity 2
        // the offset is -244 px: the arrow goes 0 to -244, the selector 244 to 0.
        PropertyValuesHolder holderY_s = PropertyValuesHolder.ofFloat("translationY", 0, getMove());
        PropertyValuesHolder holderRotaion_s = PropertyValuesHolder.ofFloat("rotation", 0, 180);
        AnimatorSet tuto4_selecter_s = new AnimatorSet();
        tuto4_selecter_s.playTogether(
                ObjectAnimator.ofFloat(tuto_layout_4_s, "alpha", 1f, 0f).setDuration(500),
                ObjectAnimator.ofFloat(tuto_layout_4, "alpha", 0f, 1f).setDuration(500),
                ObjectAnimator.ofPropertyValuesHolder(tuto4_arrow, holderY_s, holderRotaion_s).setDuration(500),
                ObjectAnimator.ofFloat(tuto4_selecter, "translationY", -getMove(), 0).setDuration(500)
        );
        //tuto4_txt
        ObjectAnimator tuto4_txt_s = ObjectAnimator.ofFloat(tuto_txt_4, "alpha", 0f, 1f).setDuration(1000);
        tuto4_txt_s.setStartDelay(1000);

        // Reverse holders, used by tuto4_selecter_e on the next page to bring the arrow back and
        // finish the turn to 360 degrees.
        PropertyValuesHolder holderY_e = PropertyValuesHolder.ofFloat("translationY", getMove(), 0);
        PropertyValuesHolder holderRotaion_e = PropertyValuesHolder.ofFloat("rotation", 180, 360);

        ObjectAnimator tuto4_delay = ObjectAnimator.ofFloat(tuto_layout_4, "alpha", 1f, 1f).setDuration(1);
        tuto4_delay.setStartDelay(3000);

        // anime_tuto4 lasts 1000+500+2000+3001 = 6501 ms.
        anime_tuto4 = new AnimatorSet();
        anime_tuto4.playSequentially(
                tuto3_end,
                tuto4_selecter_s,
                tuto4_txt_s,
                tuto4_delay
        );

        //page6
        AnimatorSet tuto4_selecter_e = new AnimatorSet();
        // Brings the arrow back, slides the selector back to its parked offset and crossfades page
        // 4 into page 5; the set lasts as long as its longest child, 1000 ms.
        tuto4_selecter_e.playTogether(
                ObjectAnimator.ofPropertyValuesHolder(tuto4_arrow, holderY_e, holderRotaion_e).setDuration(500),
                ObjectAnimator.ofFloat(tuto4_selecter, "translationY", 0, -getMove()).setDuration(500),
                ObjectAnimator.ofFloat(tuto_txt_4, "alpha", 1f, 0f).setDuration(500),
                ObjectAnimator.ofFloat(tuto_layout_4, "alpha", 1f, 0f).setDuration(1000),
                ObjectAnimator.ofFloat(tuto_layout_5, "alpha", 0f, 1f).setDuration(1000)
        );
        ObjectAnimator tuto5_txt_s = ObjectAnimator.ofFloat(tuto_txt_5, "alpha", 0f, 1f).setDuration(1000);
        tuto5_txt_s.setStartDelay(500);
        ObjectAnimator tuto5_txt_e = ObjectAnimator.ofFloat(tuto_txt_5, "alpha", 1f, 0f).setDuration(1000);
        tuto5_txt_e.setStartDelay(3000);
        // anime_tuto5 lasts 1000+1500+4000 = 6500 ms; anime_tuto6 and anime_tuto7 use the same
        // timing.
        anime_tuto5 = new AnimatorSet();
        anime_tuto5.playSequentially(
                tuto4_selecter_e,
                tuto5_txt_s,
                tuto5_txt_e
        );

        //page7
        AnimatorSet tuto5_e = new AnimatorSet();
        tuto5_e.playTogether(
                ObjectAnimator.ofFloat(tuto_layout_5, "alpha", 1f, 0f).setDuration(1000),
                ObjectAnimator.ofFloat(tuto_layout_6, "alpha", 0f, 1f).setDuration(1000)
        );
        ObjectAnimator tuto6_txt_s = ObjectAnimator.ofFloat(tuto_txt_6, "alpha", 0f, 1f).setDuration(1000);
        tuto6_txt_s.setStartDelay(500);
        ObjectAnimator tuto6_txt_e = ObjectAnimator.ofFloat(tuto_txt_6, "alpha", 1f, 0f).setDuration(1000);
        tuto6_txt_e.setStartDelay(3000);
        anime_tuto6 = new AnimatorSet();
        anime_tuto6.playSequentially(
                tuto5_e,
                tuto6_txt_s,
                tuto6_txt_e
        );

        //page8
        AnimatorSet tuto6_e = new AnimatorSet();
        // No later animator fades tuto_layout_7 out, so the last page stays on screen after this
        // set.
        tuto6_e.playTogether(
                ObjectAnimator.ofFloat(tuto_layout_6, "alpha", 1f, 0f).setDuration(1000),
                ObjectAnimator.ofFloat(tuto_layout_7, "alpha", 0f, 1f).setDuration(1000)
        );
        ObjectAnimator tuto7_txt_s = ObjectAnimator.ofFloat(tuto_txt_7, "alpha", 0f, 1f).setDuration(1000);
        tuto7_txt_s.setStartDelay(500);
        ObjectAnimator tuto7_txt_e = ObjectAnimator.ofFloat(tuto_txt_7, "alpha", 1f, 0f).setDuration(1000);
        tuto7_txt_e.setStartDelay(3000);
        anime_tuto7 = new AnimatorSet();
        anime_tuto7.playSequentially(
                tuto6_e,
                tuto7_txt_s,
                tuto7_txt_e
        );

        //start init
        ObjectAnimator.ofFloat(tuto_txt_1,"alpha",1f,0f).setDuration(1).start();
        // 1 ms animators drive every page layer and caption to alpha 0 and park the selector at
        // -getMove(), so each later fade-in and slide starts from these values.
        ObjectAnimator.ofFloat(tuto_layout_2,"alpha",1f,0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_2,"alpha",1f,0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_3,"alpha",1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_3, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(denture, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_4, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto4_selecter, "translationY", 0, -getMove()).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_4, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_4_s, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_5, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_5, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_6, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_6, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_layout_7, "alpha", 1f, 0f).setDuration(1).start();
        ObjectAnimator.ofFloat(tuto_txt_7, "alpha", 1f, 0f).setDuration(1).start();
    }

    @Override
    public void run() {
        AnimationManager();
    }

    //animator
    @Override
    public void onAnimationStart(Animator animation) {
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        AnimationManager();
    }
    @Override
    public void onAnimationCancel(Animator animation) {
        L.d("onAnimationCancel");
        switch(nowPage){
            case PAGE2:
                tuto_txt_1.setVisibility(View.GONE);
                break;
            case PAGE4:
                tuto_txt_2.setVisibility(View.GONE);
                tuto_layout_2.setVisibility(View.GONE);
                break;
            case PAGE5:
                tuto_txt_3.setVisibility(View.GONE);
                tuto_layout_3.setVisibility(View.GONE);
                denture.setVisibility(View.GONE);
                break;
            // The selector-return page was cut short, so the arrow is snapped to its end state
            // (translationY 0, rotation 360) in 1 ms.
            case PAGE6:
                tuto_txt_4.setVisibility(View.GONE);
                tuto_layout_4.setVisibility(View.GONE);
                tuto4_selecter.setVisibility(View.GONE);
                PropertyValuesHolder holderY_e = PropertyValuesHolder.ofFloat("translationY", getMove(), 0);
                PropertyValuesHolder holderRotaion_e = PropertyValuesHolder.ofFloat("rotation", 180, 360);
                ObjectAnimator.ofPropertyValuesHolder(tuto4_arrow, holderY_e, holderRotaion_e).setDuration(1).start();
                break;
            case PAGE7:
                tuto_txt_5.setVisibility(View.GONE);
                tuto_layout_5.setVisibility(View.GONE);
                break;
            // The last crossfade was cut short, so page 6 is hidden and tuto_layout_7 forced to
            // full alpha, keeping the final page on screen during sign-in.
            case PAGE8:
                tuto_txt_6.setVisibility(View.GONE);
                tuto_layout_6.setVisibility(View.GONE);
                tuto_txt_7.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(tuto_layout_7, "alpha", 0f, 1f).setDuration(1).start();
                break;
        }
    }
    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Builds a new wrapper set on each call with this fragment as its listener, puts the current
     * page's prebuilt set in it, advances nowPage and starts it.
     */
    private void AnimationManager() {
        animeSet = new AnimatorSet();
        animeSet.addListener(this);

        switch (nowPage){
            case PAGE1:
                L.d("page1");
                // The guitar animation is not part of animeSet, so pausing or cancelling the page
                // leaves it running.
                tuto_guiter.setVisibility(View.VISIBLE);
                anime_tuto_guiter.start();
                animeSet.playTogether(anime_tuto1);
                nowPage = TutoPage.PAGE2;
                break;
            case PAGE2:
                L.d("page2");
                animeSet.playTogether(anime_tuto2);
                nowPage = TutoPage.PAGE3;
                break;
            case PAGE3:
                L.d("page3");
                animeSet.playTogether(anime_denture,anime_tuto3);
                nowPage = TutoPage.PAGE4;
                break;
            case PAGE4:
                L.d("page4");
                animeSet.playTogether(anime_tuto4);
                nowPage = TutoPage.PAGE5;
                break;

            case PAGE5:
                L.d("page5");
                animeSet.playTogether(anime_tuto5);
                nowPage = TutoPage.PAGE6;
                break;
            case PAGE6:
                L.d("page6");
                animeSet.playTogether(anime_tuto6);
                nowPage = TutoPage.PAGE7;
                break;
            case PAGE7:
                L.d("page7");
                animeSet.playTogether(anime_tuto7);
                nowPage = TutoPage.PAGE8;
                break;
            case PAGE8:
                L.d("page8");
                // The last page ends the animation: the flag switches onResume and onPause to
                // their connecting behaviour, and the method returns before starting the empty
                // wrapper or resetting isClickable.
                isDeviseConnecting = true;
                singIn();
                return;
        }

        // isClickable is re-enabled only once the new page has started, so the next tap cancels
        // this page rather than the one before.
        animeSet.start();
        isClickable = true;
    }

    // Selector slide offset: -122 scaled pixels
    private float getMove(){
        // scaledDensity also follows the font-size setting; with scaledDensity 3 the result is
        // -366 px.
        DisplayMetrics d = new DisplayMetrics();
        mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(d);
        return -122 * d.scaledDensity;
    }
}
