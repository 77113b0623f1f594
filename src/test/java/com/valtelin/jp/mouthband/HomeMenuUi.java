package com.valtelin.jp.mouthband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtelin.jp.mouthband.Activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the user, shared by all of them: sign in, start the home screen, tap, let time pass. */
public final class HomeMenuUi {
	public static final String TARO = "{\"name\":\"Taro\",\"icon\":\"\",\"idUser\":1}";

	/** Taro is signed in on a phone with Bluetooth on. */
	public static void signInTaro() {
		pref("api_current_user", TARO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Writes a default preference; null removes it. */
	public static void pref(String key, String value) {
		if (value == null) {
			prefs().edit().remove(key).commit();
		} else {
			prefs().edit().putString(key, value).commit();
		}
	}

	public static void pref(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static String pref(String key) {
		return prefs().getString(key, null);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static ActivityController<HomeActivity> homeController() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(0);
		return controller;
	}

	public static HomeActivity startHome() {
		return homeController().get();
	}

	/** Lets time pass on the main looper (the attachment's answers come later, as from a radio). */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	public static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		idle(0);
	}

	/**
	 * The back key on a screen past home, as a device's Activity.onBackPressed takes it (Robolectric's
	 * only finishes the activity).
	 */
	public static void backKey(Activity activity) {
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
	}

	/** Clicks a home button after the home buttons' one-second debounce. */
	public static void clickAfterDebounce(Activity activity, int id) throws InterruptedException {
		Thread.sleep(1001);
		click(activity, id);
	}

	public static void clickText(Activity activity, String text) {
		View view = find(activity.findViewById(R.id.main_container), text);
		assertNotNull("no control " + text, view);
		assertTrue(view.performClick());
		idle(0);
	}

	/** Controls and texts are looked up on the screen shown in main_container. */
	public static boolean shows(Activity activity, String text) {
		View view = find(activity.findViewById(R.id.main_container), text);
		return view != null && view.isShown();
	}

	/** The side menu is open when the content is slid aside. */
	public static boolean menuOpen(Activity activity) {
		return activity.findViewById(R.id.main_content).getTranslationX() > 0;
	}

	public static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
