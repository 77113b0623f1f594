/*
 * Drives PortraitActivity under Robolectric after a user is signed in. It opens the activity with
 * and without the INTENT_SHOW_FRAGMENT extra and checks which fragment fills main_container. It
 * walks each settings page by clicking its label and coming back. It also uses the activity's own
 * side menu to swap that fragment in place. The private helpers build the activity and run its
 * posted work (portrait), require the container's fragment to be of an exact class and visible
 * (assertShowing), and send a raw down-and-up touch to a labelled control (tap).
 */
package com.valtelin.jp.mouthband;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valtelin.jp.gum.common.Utils.LogPostUtil;
import com.valtelin.jp.gum.common.activity.AccountListViewActivity;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.BrushChengeFragment;
import com.valtelin.jp.gum.common.fragment.MouthCheckFragment;
import com.valtelin.jp.gum.common.fragment.MouthLogFragment;
import com.valtelin.jp.gum.common.fragment.NewsInfoFragment;
import com.valtelin.jp.gum.common.fragment.SettingsAccountFragment;
import com.valtelin.jp.gum.common.fragment.SettingsFragment;
import com.valtelin.jp.gum.common.fragment.SettingsStopTooHardFragment;
import com.valtelin.jp.gum.common.fragment.SettingsTermsFragment;
import com.valtelin.jp.gum.common.fragment.SettingsVersionFragment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;
import com.valtelin.jp.mouthband.Activity.PortraitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PortraitActivity: the screen its extra names, the settings pages, and its own side menu. */
@RunWith(RobolectricTestRunner.class)
public class PortraitActivityTest {

	@Before
	public void signIn() {
		// Stores Taro as the current user before each test; the account page later expects "Signed
		// in as Taro".
		signInTaro();
	}

	@Test
	public void opensTheScreenItsExtraNames() {
		// Without the extra the activity falls back to the settings list.
		assertShowing(portrait(null), SettingsFragment.class);
		assertShowing(portrait(PortraitActivity.FRAGMENT_MOUTH_LOG), MouthLogFragment.class);
		assertShowing(portrait(PortraitActivity.FRAGMENT_MOUTH_CHECK), MouthCheckFragment.class);
		assertShowing(portrait(PortraitActivity.FRAGMENT_BRUSH_CHENGE), BrushChengeFragment.class);
		assertShowing(portrait(PortraitActivity.FRAGMENT_NEWS_INFO), NewsInfoFragment.class);
		// An unknown screen: nothing is shown.
		PortraitActivity unknown = portrait(9);
		// 9 matches none of the named screens, so the container is left with no child views at
		// all.
		assertEquals(0, ((ViewGroup) unknown.findViewById(R.id.main_container)).getChildCount());
	}

	@Test
	public void settingsOpenEachPageAndComeBack() {
		PortraitActivity activity = portrait(null);
		// Each settings page is reached by its label and left with Back. The next label is then
		// looked up on the settings list again.
		clickText(activity, "Version");
		assertShowing(activity, SettingsVersionFragment.class);
		clickText(activity, "Back");
		assertShowing(activity, SettingsFragment.class);

		clickText(activity, "Terms of use");
		assertShowing(activity, SettingsTermsFragment.class);
		clickText(activity, "Back");

		clickText(activity, "Rest time");
		assertShowing(activity, SettingsStopTooHardFragment.class);
		clickText(activity, "Back");

		// The account page: a switch of account comes back through the activity's result.
		clickText(activity, "Account");
		assertShowing(activity, SettingsAccountFragment.class);
		assertTrue(shows(activity, "Signed in as Taro"));
		clickText(activity, "Switch account");
		// The account list is started for a result; its intent is kept so that result can be
		// delivered back to this activity.
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AccountListViewActivity.class.getName(), list.intent.getComponent().getClassName());
		// Hanako is stored before the result arrives. The "Signed in as Hanako" check therefore
		// proves the page re-reads the current user when the result comes back.
		pref("api_current_user", "{\"name\":\"Hanako\",\"icon\":\"\",\"idUser\":2}");
		// Delivers RESULT_OK to the activity as if the account list had returned.
		shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, null);
		assertTrue(shows(activity, "Signed in as Hanako"));
		clickText(activity, "Back");
		assertShowing(activity, SettingsFragment.class);
	}

	@Test
	public void itsSideMenuSwapsTheScreenInPlace() {
		// Logging and posting one brushing before the activity opens gives the log page an entry,
		// which the "quality" text check below relies on.
		GPAttachmentLogger logger = new GPAttachmentLogger(new GPAttachment());
		logger.startLogging();
		logger.finishLogging();
		new LogPostUtil(RuntimeEnvironment.getApplication()).logPost(logger, 1);
		// One unread news item; opening the news page must reset this stored count to "0".
		pref("api_news_unread_count", "1");
		PortraitActivity activity = portrait(null);

		clickText(activity, "Menu");
		assertTrue(menuOpen(activity));
		// Menu items replace the fragment in main_container rather than starting another activity,
		// and each one closes the menu.
		click(activity, R.id.main_menu_button_log);
		assertFalse(menuOpen(activity));
		assertShowing(activity, MouthLogFragment.class);
		assertTrue(shows(activity, "quality")); // the brushing kept above

		clickText(activity, "Menu");
		click(activity, R.id.main_menu_button_change);
		assertShowing(activity, BrushChengeFragment.class);

		clickText(activity, "Menu");
		click(activity, R.id.main_menu_button_info);
		assertShowing(activity, NewsInfoFragment.class);
		assertEquals("0", pref("api_news_unread_count"));

		// Check connects the attachment first.
		pref(GumApplication.PAIRED, "GP-1");
		clickText(activity, "Menu");
		click(activity, R.id.main_menu_button_check);
		// With an attachment paired, the check item connects first. idle(2000) lets that
		// connection finish, so the check page can show the battery level.
		idle(2000);
		assertShowing(activity, MouthCheckFragment.class);
		assertTrue(shows(activity, "battery 80 %"));

		clickText(activity, "Menu");
		click(activity, R.id.main_menu_button_settings);
		assertShowing(activity, SettingsFragment.class);

		clickText(activity, "Menu");
		click(activity, R.id.main_menu_button_home);
		// Unlike the other items, the home item finishes this activity instead of showing a
		// fragment.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTapOnTheScreenWhileItsMenuIsOpenOnlyClosesTheMenu() {
		PortraitActivity activity = portrait(null);
		clickText(activity, "Menu");
		// While the menu is open, the first tap is spent closing it, so the settings list stays.
		// The second tap, with the menu closed, reaches the Version page.
		tap(activity, "Version");
		assertFalse(menuOpen(activity));
		assertShowing(activity, SettingsFragment.class);

		tap(activity, "Version");
		assertShowing(activity, SettingsVersionFragment.class);
	}

	/** A finger's tap (down, then up) on the screen's control that shows the text. */
	private static void tap(Activity activity, String text) {
		// The touch goes to the fragment's root view, so coordinates are taken relative to that
		// view.
		View page = activity.getFragmentManager().findFragmentById(R.id.main_container).getView();
		View control = find(page, text);
		int[] at = new int[2], origin = new int[2];
		control.getLocationInWindow(at);
		page.getLocationInWindow(origin);
		// Aims at the control's centre in page coordinates: window position minus page origin,
		// plus half the size. For example, a control at (40, 200) with a page origin of (0, 100)
		// and a size of 100×40 gives (90, 120).
		float x = at[0] - origin[0] + control.getWidth() / 2f, y = at[1] - origin[1] + control.getHeight() / 2f;
		// A down event at 0 ms and an up event at 50 ms on the same point form a tap. idle(0) then
		// runs whatever the up event posts.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	private static PortraitActivity portrait(Integer extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortraitActivity.class);
		if (extra != null) {
			// The extra is only added when given, so portrait(null) exercises the missing-extra
			// fallback.
			intent.putExtra(PortraitActivity.INTENT_SHOW_FRAGMENT, extra);
		}
		PortraitActivity activity = Robolectric.buildActivity(PortraitActivity.class, intent).setup().get();
		// Runs posted work, such as fragment transactions, so the container holds its fragment
		// when the activity is returned.
		idle(0);
		return activity;
	}

	private static void assertShowing(Activity activity, Class<? extends Fragment> type) {
		Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_container);
		// The check compares classes exactly, so a subclass of the expected fragment would fail
		// it.
		assertEquals(type, shown.getClass());
		assertTrue(shown.isVisible());
	}
}
