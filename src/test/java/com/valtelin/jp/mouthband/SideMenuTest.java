package com.valtelin.jp.mouthband;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.valtelin.jp.gum.common.activity.AccountListViewActivity;
import com.valtelin.jp.gum.common.activity.TopActivity;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.Activity.PortraitActivity;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu on the home screen (MenuService in HomeActivity). */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Before
	public void signIn() {
		signInTaro();
	}

	@Test
	public void opensAndClosesByItsButtonItsCloseControlAndATapOnTheContent() throws Exception {
		HomeActivity activity = home();
		View content = activity.findViewById(R.id.main_content);
		click(activity, R.id.home_menu_button);
		float move = 250 * activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(move, content.getTranslationX(), 0.5f);

		click(activity, R.id.main_menu_button_close);
		assertEquals(0f, content.getTranslationX(), 0f);
		// A closed menu takes no taps.
		assertFalse(activity.findViewById(R.id.main_menu_button_logout).performClick());

		Thread.sleep(1001); // the home buttons drop clicks within a second
		click(activity, R.id.home_menu_button);
		assertTrue(content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		settle();
		assertFalse(menuOpen(activity));

		// While it is open, a home button only closes it.
		Thread.sleep(1001);
		click(activity, R.id.home_menu_button);
		Thread.sleep(1001);
		click(activity, R.id.home_start_button);
		assertFalse(menuOpen(activity));
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()));
	}

	@Test
	public void showsTheUserAndTheDeviceStateWithItsBattery() {
		HomeActivity activity = home();
		assertEquals("Taro", ((TextView) activity.findViewById(R.id.main_menu_account_name)).getText().toString());
		// No icon: the round image is grey.
		assertEquals(activity.getResources().getColor(R.color.grey),
				((ColorDrawable) ((ImageView) activity.findViewById(R.id.main_menu_account_image))
						.getDrawable()).getColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_device_dis_connect_message).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_battery_level).getVisibility());

		// A user with an icon: it is loaded (Glide) instead. The attachment is paired and connected, its battery low.
		pref("api_current_user", "{\"name\":\"Hanako\",\"icon\":\"file:///no/icon.png\",\"idUser\":2}");
		pref(GumApplication.PAIRED, "GP-1");
		pref(GumApplication.BATTERY, "10");
		GumApplication app = (GumApplication) RuntimeEnvironment.getApplication();
		app.connect();
		pass(2000);
		activity = home();
		assertTrue(activity.findViewById(R.id.main_menu_account_image).getTag() instanceof Request);
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_device_dis_connect_message).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_device_connect).getVisibility());
		View battery = activity.findViewById(R.id.main_menu_battery_level);
		int full = (int) (24 * activity.getResources().getDisplayMetrics().density);
		assertEquals(full * 10 / 100, battery.getLayoutParams().width);
		assertEquals(activity.getResources().getColor(R.color.battery_level_low),
				((GradientDrawable) battery.getBackground()).getColor().getDefaultColor());

		// Charged and linked again: the opened menu shows the new level in the normal colour.
		pref(GumApplication.BATTERY, "80");
		app.disconnect();
		app.connect();
		pass(2000);
		click(activity, R.id.home_menu_button);
		assertEquals(full * 80 / 100, battery.getLayoutParams().width);
		assertEquals(activity.getResources().getColor(R.color.device_connect),
				((GradientDrawable) battery.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void marksUnreadNewsAndABrushHeadDueForChange() {
		pref("api_news_unread_count", "2");
		pref("api_brush_chenge", "{\"cnt\":30}");
		HomeActivity activity = home();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());

		pref("api_news_unread_count", "0");
		pref("api_brush_chenge", "{\"cnt\":29}");
		activity = home();
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());

		// Nothing known yet: no news mark, but the brush head is marked.
		pref("api_news_unread_count", null);
		pref("api_brush_chenge", null);
		activity = home();
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());
	}

	@Test
	public void itemsOpenTheirScreensAndCloseTheMenu() {
		pref("api_news_unread_count", "3");
		int[][] items = {
				{R.id.main_menu_button_settings, PortraitActivity.FRAGMENT_SETTING},
				{R.id.main_menu_button_log, PortraitActivity.FRAGMENT_MOUTH_LOG},
				{R.id.main_menu_button_change, PortraitActivity.FRAGMENT_BRUSH_CHENGE},
				{R.id.main_menu_button_info, PortraitActivity.FRAGMENT_NEWS_INFO}};
		for (int[] item : items) {
			HomeActivity activity = openMenu();
			click(activity, item[0]);
			assertFalse(menuOpen(activity));
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(PortraitActivity.class.getName(), started.intent.getComponent().getClassName());
			assertEquals(item[1], started.intent.getIntExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, -1));
			assertEquals(HomeActivity.RESULT_REQUEST_CODE, started.requestCode);
		}
		// The news item read the news: the mark is cleared.
		assertEquals("0", pref("api_news_unread_count"));
		assertEquals(View.GONE, openMenu().findViewById(R.id.main_menu_button_new_info).getVisibility());

		HomeActivity activity = openMenu();
		HomeFragment before = (HomeFragment) activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
		click(activity, R.id.main_menu_button_home);
		assertFalse(menuOpen(activity));
		HomeFragment after = (HomeFragment) activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
		assertNotSame(before, after);
		assertTrue(after.isVisible());
	}

	@Test
	public void checkConnectsTheAttachmentFirst() {
		pref(GumApplication.PAIRED, "GP-1");
		HomeActivity activity = openMenu();
		click(activity, R.id.main_menu_button_check);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // connecting

		pass(2000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PortraitActivity.FRAGMENT_MOUTH_CHECK, started.getIntExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, -1));
	}

	@Test
	public void signOutAfterConfirmingThenSignInAndSwitchAccount() {
		signInAs("Taro");
		signInAs("Hanako");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = controller.get();
		settle();
		assertEquals("Signed in: Hanako", ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());

		// Switch to Taro, who signed in here before.
		click(activity, R.id.home_menu_button);
		click(activity, R.id.main_menu_account_chenge);
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountListViewActivity.class.getName(), list.getComponent().getClassName());
		AccountListViewActivity accounts = Robolectric.buildActivity(AccountListViewActivity.class, list).setup().get();
		ListView listView = first(accounts.getWindow().getDecorView(), ListView.class);
		assertEquals(2, listView.getCount());
		shadowOf(listView).performItemClick(0);
		assertTrue(accounts.isFinishing());
		controller.pause().stop().restart().start().resume();
		settle();
		assertEquals("Signed in: Taro", ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());

		// Sign out (the menu is still open): asked first, then signed out and sent to the sign-in screen.
		assertTrue(menuOpen(activity));
		click(activity, R.id.main_menu_button_logout);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertTrue(pref("api_current_user").contains("Taro"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(pref("api_current_user"));
		assertEquals(TopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherAppsOpenTheirStorePagesWhenNotInstalled() {
		HomeActivity activity = openMenu();
		click(activity, R.id.main_menu_button_app_news);
		click(activity, R.id.main_menu_button_app_monster);
		Intent news = shadowOf(activity).getNextStartedActivity();
		Intent monster = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, news.getAction());
		assertEquals(Intent.ACTION_VIEW, monster.getAction());
		assertFalse(news.getData().equals(monster.getData()));
	}

	private static HomeActivity openMenu() {
		HomeActivity activity = home();
		click(activity, R.id.home_menu_button);
		assertTrue(menuOpen(activity));
		return activity;
	}

	/** The sign-in screen, as a user fills it in. */
	private static void signInAs(String name) {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		first(top.getWindow().getDecorView(), EditText.class).setText(name);
		first(top.getWindow().getDecorView(), Button.class).performClick();
		assertTrue(pref("api_current_user").contains(name));
		assertEquals(HomeActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
	}
}
