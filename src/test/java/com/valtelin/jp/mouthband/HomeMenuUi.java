package com.valtelin.jp.mouthband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtelin.jp.mouthband.Activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home, menu and portrait tests do as the user: sign in, start, tap, wait out animations. */
final class HomeMenuUi {
	static final String TARO = "{\"name\":\"Taro\",\"icon\":\"\",\"idUser\":1}";

	/** Taro is signed in on a phone with Bluetooth on. */
	static void signInTaro() {
		pref("api_current_user", TARO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(key, null);
	}

	static HomeActivity home() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Lets the menu's 200 ms slide and fragment transitions run to their end. */
	static void settle() {
		pass(600);
	}

	/** Lets time pass on the main looper (the attachment's answers come later, as from a radio). */
	static void pass(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		settle();
	}

	static void clickText(Activity activity, String text) {
		View view = find(activity.findViewById(R.id.main_container), text);
		assertNotNull("no control " + text, view);
		assertTrue(view.performClick());
		settle();
	}

	/** Controls and texts are looked up on the screen shown in main_container. */
	static boolean shows(Activity activity, String text) {
		View view = find(activity.findViewById(R.id.main_container), text);
		return view != null && view.isShown();
	}

	/** The side menu is open when the content is slid aside. */
	static boolean menuOpen(Activity activity) {
		return activity.findViewById(R.id.main_content).getTranslationX() > 0;
	}

	static <T extends View> T first(View view, Class<T> type) {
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
