package com.valtelin.jp.mouthband;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.activity.TopActivity;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.SelectSongFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in on the home screen's play buttons (the tutorials already offered): without a signed-in
 * user nothing connects; with one, the attachment connects and the song list opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LibSignInTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both tutorials were offered before (the first offer records it).
		Utils.isTutorialHome(context);
		Utils.isTutorialFree(context);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		prefs.edit().putString(GumApplication.PAIRED, "GP-1").commit();
	}

	@Test
	public void playIsRefusedWithoutSignInAndConnectsOnceSignedIn() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		click(activity, R.id.home_start_button);
		click(activity, R.id.home_free_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull("no connect progress", ShadowDialog.getLatestDialog());
		assertFalse(((GumApplication) activity.getApplication()).isConnect());
		assertTrue(activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName()).isVisible());
		assertNull(activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName()));

		// The sign-in screen opened; the user signs in there, and it opens the app again.
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), signIn.getComponent().getClassName());
		TopActivity top = Robolectric.buildActivity(TopActivity.class, signIn).setup().get();
		HomeMenuUi.first(top.getWindow().getDecorView(), EditText.class).setText("Taro");
		HomeMenuUi.first(top.getWindow().getDecorView(), Button.class).performClick();
		activity = Robolectric.buildActivity(HomeActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		click(activity, R.id.home_start_button);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(progress.isShowing());
		assertNotNull(activity.getFragmentManager().findFragmentByTag(SelectSongFragment.class.getName()));
	}

	/** Clicks after the home buttons' one-second debounce. */
	private static void click(HomeActivity activity, int id) throws InterruptedException {
		Thread.sleep(1001);
		assertTrue(activity.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}
}
