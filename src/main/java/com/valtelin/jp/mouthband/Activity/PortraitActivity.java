/*
 * Shows one fragment, picked by an int extra, inside the same side-menu layout the home screen
 * uses: settings, mouth log, mouth check, BrushChenge or news info. onCreate builds MenuService,
 * creates the chosen fragment, points its listeners at MenuService and puts it in the main
 * container. Activity results are forwarded to MenuService. The activity drops the device
 * connection in onPause and keeps a tap sound pool only between onStart and onStop.
 */
package com.valtelin.jp.mouthband.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.BrushChengeFragment;
import com.valtelin.jp.gum.common.fragment.MouthCheckFragment;
import com.valtelin.jp.gum.common.fragment.MouthLogFragment;
import com.valtelin.jp.gum.common.fragment.NewsInfoFragment;
import com.valtelin.jp.gum.common.fragment.SettingsFragment;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.service.MenuService;

public class PortraitActivity extends Activity {
	/**
	 * Intent extra key whose int value selects the fragment; the FRAGMENT_ constants are the
	 * values onCreate recognises.
	 */
	public static final String INTENT_SHOW_FRAGMENT = "intent_show_fragment";
	public static final int FRAGMENT_SETTING = 1;
	public static final int FRAGMENT_MOUTH_LOG = 2;
	public static final int FRAGMENT_MOUTH_CHECK = 3;
	public static final int FRAGMENT_BRUSH_CHENGE = 4;
	public static final int FRAGMENT_NEWS_INFO = 5;

	private MenuService mMenuService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A missing extra defaults to settings. A value outside 1 to 5 leaves f null, and no
		// fragment is shown.
		int showFragment = getIntent().getIntExtra(INTENT_SHOW_FRAGMENT, FRAGMENT_SETTING);
		setContentView(R.layout.activity_portrait);
		
	    RelativeLayout mainContent = (RelativeLayout) findViewById(R.id.main_content);
		LinearLayout menuArea = (LinearLayout) findViewById(R.id.menu_container);
		
        mMenuService = new MenuService(this, Utils.getBandUserAgent(this), "gumband", R.id.main_container, mainContent);
		menuArea.addView(mMenuService.createView(menuArea));

		Fragment f = null;
		if (showFragment == FRAGMENT_SETTING) {
			// Every listener setter on the settings fragment receives MenuService, so all its taps
			// are handled there.
			SettingsFragment settingsFragment = SettingsFragment.newInstance("gumband", this);
			settingsFragment.setOnMenuClickListener(mMenuService);
			settingsFragment.setOnSettingAccountClickListener(mMenuService);
			settingsFragment.setOnSettingStopTooHardClickListener(mMenuService);
			settingsFragment.setOnSettingTermsClickListener(mMenuService);
			settingsFragment.setOnSettingVersionClickListener(mMenuService);
			f = settingsFragment;
		} else if (showFragment == FRAGMENT_MOUTH_LOG) {
			MouthLogFragment mouthLogFragment = MouthLogFragment.newInstance(Utils.getBandUserAgent(this), "gumband", this);
			mouthLogFragment.setOnMenuClickListener(mMenuService);
			f = mouthLogFragment;
		} else if (showFragment == FRAGMENT_MOUTH_CHECK) {
			MouthCheckFragment mouthCheckFragment = MouthCheckFragment.newInstance(this);
			mouthCheckFragment.setOnMenuClickListener(mMenuService);
			f = mouthCheckFragment;
		} else if (showFragment == FRAGMENT_BRUSH_CHENGE) {
			BrushChengeFragment brushChengeFragment = BrushChengeFragment.newInstance(Utils.getBandUserAgent(this), "gumband", this);
			brushChengeFragment.setOnMenuClickListener(mMenuService);
			f = brushChengeFragment;
		} else if (showFragment == FRAGMENT_NEWS_INFO) {
			NewsInfoFragment newsInfoFragment = NewsInfoFragment.newInstance(Utils.getBandUserAgent(this), "gumband", this);
			newsInfoFragment.setOnMenuClickListener(mMenuService);
			f = newsInfoFragment;
		}
		
		// Replaced without addToBackStack, so back leaves the activity rather than revealing an
		// empty container.
		if (f != null) {
            getFragmentManager().beginTransaction()
	            .setCustomAnimations(
	            		R.anim.fragment_slide_right_enter,
	            		R.anim.fragment_slide_right_exit,
	            		R.anim.fragment_slide_right_enter,
	            		R.anim.fragment_slide_right_exit)
	            	.replace(R.id.main_container, f, f.getClass().getName())
	                .commit();
		}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to MenuService after the base class handles it.
		mMenuService.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStart(){
      super.onStart();
	  mMenuService.setCurrentUser();
	  // Rebuilt on every start because onStop releases it. Only one tap sound plays at a time.
	  menuTapSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
	  menuTapSoundId = menuTapSoundPool.load(this, R.raw.mouth_sentaku, 0);
    }
	private SoundPool menuTapSoundPool;
	private int menuTapSoundId;
	public void playTapSound(){
		menuTapSoundPool.play(menuTapSoundId, 0.3f, 0.3f, 0, 0, 1);
	}
	@Override
	public void onPause() {
		super.onPause();
		L.d("taro");
		GumApplication application = (GumApplication)getApplication();
		application.disconnect();
		BluetoothDialogs.getInstance().closeProgress(this);	
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the pool that onStart recreates, so playTapSound works only between onStart and
		// onStop.
		menuTapSoundPool.release();
	}
}
