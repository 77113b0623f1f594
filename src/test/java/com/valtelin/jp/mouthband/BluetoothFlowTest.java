package com.valtelin.jp.mouthband;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.Activity.PortraitActivity;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.SelectSongFragment;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;
import com.valtelin.jp.mouthband.fragment.TutorilaFreeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting the attachment from the screens, through HomeActivity's and MenuService's dispatch. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFlowTest extends AttachmentTestSupport {

	static final String FAIL = "Could not connect to the attachment.";
	static final String OFF = "Bluetooth is off. Turn Bluetooth on to use the attachment.";

	@Test
	public void startShowsProgressThenConnectsAndOpensSongList() {
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		assertTrue(progressShowing());
		assertFalse("the answer comes later, as from a radio", app.isConnect());

		idle(1500);
		assertFalse(progressShowing());
		assertTrue(app.isConnect());
		assertTrue(shown(activity, SelectSongFragment.class));
	}

	@Test
	public void timeoutAlertReconnectsOnceTheAttachmentIsPaired() {
		pref(GumApplication.PAIRED, null);
		HomeActivity activity = startHome();
		click(activity, R.id.home_free_button);
		idle(3000);
		assertTrue("still searching", progressShowing());
		idle(3000);
		assertEquals(FAIL, alert());

		pref(GumApplication.PAIRED, "GP-01");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(progressShowing());
		idle(1500);
		assertTrue(shown(activity, FreeSelectFragment.class));
	}

	@Test
	public void linkFailAlertCancelTakesThePlayTutorialBackHome() {
		pref("tutorial_home_offered", false);
		pref(GumApplication.LINK_FAILS, "true");
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		assertTrue(shown(activity, TutorialPlayFragment.class));

		idle(120000); // the tutorial's pages, then sign-in and connect
		assertEquals(FAIL, alert());
		assertTrue(shown(activity, TutorialPlayFragment.class));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shown(activity, TutorialPlayFragment.class));
		assertTrue(shown(activity, HomeFragment.class));
	}

	@Test
	public void bluetoothOffDialogAlsoTakesEitherTutorialBackHome() throws Exception {
		pref("tutorial_home_offered", false);
		pref("tutorial_free_offered", false);
		BluetoothAdapter.getDefaultAdapter().disable();
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		idle(120000);
		assertEquals(OFF, alert());
		assertFalse(shown(activity, TutorialPlayFragment.class));
		assertTrue(shown(activity, HomeFragment.class));
		assertFalse(app.isConnect());
		ok();

		clickAfterDebounce(activity, R.id.home_free_button);
		idle(120000);
		assertEquals(OFF, alert());
		assertFalse(shown(activity, TutorilaFreeFragment.class));
		assertTrue(shown(activity, HomeFragment.class));
	}

	@Test
	public void droppedLinkReconnectsWhenAskedElseShowsTheFailAlert() {
		HomeActivity activity = startHome();
		Recorder screen = new Recorder();
		activity.addDeviceListener(screen);
		activity.bluetoothConnect();
		idle(1500);
		assertEquals(1, screen.connects);

		activity.setReconnect(true);
		activity.startStreaming();
		idle(1000);

		pref(GumApplication.LINK_FAILS, "true");
		idle(100);
		assertEquals(1, screen.reconnects);
		assertTrue(progressShowing());
		assertFalse(activity.isStreaming());
		pref(GumApplication.LINK_FAILS, null);
		idle(1500);
		assertEquals(2, screen.connects);
		assertFalse(progressShowing());

		activity.setReconnect(false);
		activity.startStreaming();
		pref(GumApplication.LINK_FAILS, "true");
		idle(100);
		assertEquals(1, screen.reconnects);
		assertEquals(1, screen.fails);
		assertEquals(FAIL, alert());
	}

	@Test
	public void menuCheckConnectsAndTheMenuShowsBatteryAndLowColour() throws Exception {
		pref(GumApplication.BATTERY, "15");
		pref(GumApplication.LINK_FAILS, "true");
		ActivityController<HomeActivity> home = homeController();
		HomeActivity activity = home.get();
		click(activity, R.id.home_menu_button);
		idle(300);
		click(activity, R.id.main_menu_button_check);
		assertTrue(progressShowing());
		idle(1500);
		assertEquals(FAIL, alert());

		pref(GumApplication.LINK_FAILS, null);
		press(DialogInterface.BUTTON_POSITIVE); // MenuService's reconnect
		idle(1500);
		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(PortraitActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(PortraitActivity.FRAGMENT_MOUTH_CHECK, check.getIntExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, 0));
		idle(300);
		View level = activity.findViewById(R.id.main_menu_battery_level);
		assertEquals(View.VISIBLE, level.getVisibility());
		int full = Math.round(24 * activity.getResources().getDisplayMetrics().density);
		assertEquals(full * 15 / 100, level.getLayoutParams().width);
		assertEquals(activity.getColor(R.color.battery_level_low), colour(level));

		// A reading reports 16 %: the next time the menu opens it is no longer low.
		pref(GumApplication.BATTERY, "16");
		activity.startStreaming();
		idle(100);
		activity.stopStreaming();
		clickAfterDebounce(activity, R.id.home_menu_button);
		idle(300);
		assertEquals(activity.getColor(R.color.device_connect), colour(level));

		// The check screen comes to the front (home pauses and lets the link go): it shows the battery.
		home.pause();
		PortraitActivity portrait = Robolectric.buildActivity(PortraitActivity.class, check).setup().get();
		idle(1500);
		assertTrue(shows(portrait, "Attachment connected, battery 16 %"));
	}

	private static int colour(View view) {
		return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
	}

	static class Recorder implements HomeActivity.OnDeviceListener {
		int connects, fails, reconnects;

		public void onConnectFail() { fails++; }
		public void onConnectTimeout() { fails++; }
		public void onConnect(GPAttachment gpAttachment) { connects++; }
		public void onReConnect() { reconnects++; }
		public void onDialogCancel() { }
		public void onUpdateValue(GPAttachment gpAttachment) { }
	}
}
