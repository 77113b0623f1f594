/*
 * Exercises the side menu on HomeActivity under Robolectric with a signed-in user. Opening the
 * menu slides main_content right by 250 scaled pixels and closing it returns it to 0. The menu
 * header reflects the stored user and the attachment's connection. Marks flag unread news and a
 * brush head due for change. Items start PortraitActivity for a result with their screen's extra,
 * and sign-out asks for confirmation first. State is written to stored preferences before
 * startHome, or before a lifecycle replay, so each case reads it from a newly started or restarted
 * activity.
 */
package com.valtelin.jp.mouthband;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
		// Each test starts as Taro unless it writes another api_current_user.
		signInTaro();
	}

	@Test
	public void opensAndClosesByItsButtonItsCloseControlAndATapOnTheContent() throws Exception {
		HomeActivity activity = startHome();
		View content = activity.findViewById(R.id.main_content);
		click(activity, R.id.home_menu_button);
		// The open offset is 250 times scaledDensity; at a density of 1.0 that is 250 px, compared
		// with a 0.5 px tolerance.
		float move = 250 * activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(move, content.getTranslationX(), 0.5f);

		click(activity, R.id.main_menu_button_close);
		// The close control brings the content exactly back to 0.
		assertEquals(0f, content.getTranslationX(), 0f);
		// A closed menu takes no taps.
		assertFalse(activity.findViewById(R.id.main_menu_button_logout).performClick());

		clickAfterDebounce(activity, R.id.home_menu_button);
		// Reopens the menu, then sends a down event on the content. It must be consumed (true),
		// and once posted work runs the menu is closed.
		assertTrue(content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		idle(0);
		assertFalse(menuOpen(activity));

		// While it is open, a home button only closes it.
		clickAfterDebounce(activity, R.id.home_menu_button);
		// With the menu open, the start button only closes it, so no tutorial fragment is added.
		clickAfterDebounce(activity, R.id.home_start_button);
		assertFalse(menuOpen(activity));
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()));
	}

	@Test
	public void showsTheUserAndTheDeviceStateWithItsBattery() {
		HomeActivity activity = startHome();
		// The name comes from the stored current user; Taro has no icon, so a grey ColorDrawable
		// fills the image.
		assertEquals("Taro", ((TextView) activity.findViewById(R.id.main_menu_account_name)).getText().toString());
		// No icon: the round image is grey.
		assertEquals(activity.getResources().getColor(R.color.grey),
				((ColorDrawable) ((ImageView) activity.findViewById(R.id.main_menu_account_image))
						.getDrawable()).getColor());
		// With no attachment connected, the disconnect message shows and the battery level stays
		// hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_device_dis_connect_message).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_battery_level).getVisibility());

		// A user with an icon: it is loaded (Glide) instead. The attachment is paired and connected.
		pref("api_current_user", "{\"name\":\"Hanako\",\"icon\":\"file:///no/icon.png\",\"idUser\":2}");
		pref(GumApplication.PAIRED, "GP-1");
		((GumApplication) RuntimeEnvironment.getApplication()).connect();
		// Lets the connection started just above finish, so the next home screen reads a connected
		// state.
		idle(2000);
		activity = startHome();
		// Glide keeps its Request as the target view's tag, so a Request tag shows the icon url
		// was handed to Glide.
		assertTrue(activity.findViewById(R.id.main_menu_account_image).getTag() instanceof Request);
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_device_dis_connect_message).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_device_connect).getVisibility());
	}

	@Test
	public void marksUnreadNewsAndABrushHeadDueForChange() {
		pref("api_news_unread_count", "2");
		// A count of 30 marks the brush head; 29 below does not.
		pref("api_brush_chenge", "{\"cnt\":30}");
		HomeActivity activity = startHome();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());

		pref("api_news_unread_count", "0");
		pref("api_brush_chenge", "{\"cnt\":29}");
		activity = startHome();
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());

		// Nothing known yet: no news mark, but the brush head is marked.
		pref("api_news_unread_count", null);
		// With nothing stored, the brush mark still shows while the news mark does not.
		pref("api_brush_chenge", null);
		activity = startHome();
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_new_info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_change_info).getVisibility());
	}

	@Test
	public void itemsOpenTheirScreensAndCloseTheMenu() {
		pref("api_news_unread_count", "3");
		// Pairs each menu button id with the screen extra PortraitActivity must receive.
		int[][] items = {
				{R.id.main_menu_button_settings, PortraitActivity.FRAGMENT_SETTING},
				{R.id.main_menu_button_log, PortraitActivity.FRAGMENT_MOUTH_LOG},
				{R.id.main_menu_button_change, PortraitActivity.FRAGMENT_BRUSH_CHENGE},
				{R.id.main_menu_button_info, PortraitActivity.FRAGMENT_NEWS_INFO}};
		for (int[] item : items) {
			// Each item gets a fresh home screen with its menu open, because a click leaves the
			// previous activity having started another.
			HomeActivity activity = openMenu();
			click(activity, item[0]);
			assertFalse(menuOpen(activity));
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(PortraitActivity.class.getName(), started.intent.getComponent().getClassName());
			assertEquals(item[1], started.intent.getIntExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, -1));
			// The request code lets the home screen recognise PortraitActivity's result when it
			// returns.
			assertEquals(HomeActivity.RESULT_REQUEST_CODE, started.requestCode);
		}
		// The news item read the news: the mark is cleared.
		assertEquals("0", pref("api_news_unread_count"));
		// The mark stays hidden on a new home screen because the stored count is now "0".
		assertEquals(View.GONE, openMenu().findViewById(R.id.main_menu_button_new_info).getVisibility());

		HomeActivity activity = openMenu();
		HomeFragment before = (HomeFragment) activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
		// The home item swaps in a new HomeFragment instance, so the ones found before and after
		// must differ.
		click(activity, R.id.main_menu_button_home);
		assertFalse(menuOpen(activity));
		HomeFragment after = (HomeFragment) activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
		assertNotSame(before, after);
		assertTrue(after.isVisible());
	}

	@Test
	public void signOutAfterConfirmingAndSwitchAccount() {
		pref("api_current_user", "{\"name\":\"Hanako\",\"icon\":\"\",\"idUser\":2}");
		ActivityController<HomeActivity> controller = homeController();
		HomeActivity activity = controller.get();
		assertEquals("Signed in: Hanako", ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());

		// Switch to Taro: the account list (a stand-in) stores the picked user.
		click(activity, R.id.home_menu_button);
		click(activity, R.id.main_menu_account_chenge);
		assertEquals(AccountListViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		pref("api_current_user", TARO);
		// The full stop-and-restart replay runs the activity's restart path, where it re-reads the
		// stored user and shows Taro.
		controller.pause().stop().restart().start().resume();
		idle(0);
		assertEquals("Signed in: Taro", ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());

		// Sign out (the menu is still open): asked first, then signed out and sent to the sign-in screen.
		assertTrue(menuOpen(activity));
		// Sign-out only shows the confirmation dialog; the stored user is still Taro until the
		// positive button is pressed.
		click(activity, R.id.main_menu_button_logout);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertTrue(pref("api_current_user").contains("Taro"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Confirming clears the stored user, starts TopActivity and finishes the home screen.
		assertNull(pref("api_current_user"));
		assertEquals(TopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Starts a home screen and opens its menu, failing at once if the menu does not open.
	 */
	private static HomeActivity openMenu() {
		HomeActivity activity = startHome();
		click(activity, R.id.home_menu_button);
		assertTrue(menuOpen(activity));
		return activity;
	}
}
