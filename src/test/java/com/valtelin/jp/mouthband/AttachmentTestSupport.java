package com.valtelin.jp.mouthband;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.valtelin.jp.gum.common.application.GumApplication;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets the attachment up as its user would (Bluetooth on, one attachment paired, signed in, both
 * tutorials already offered) and plays the user's part on the screens and alerts.
 */
abstract class AttachmentTestSupport {

	GumApplication app;

	@Before
	public void setUpAttachment() {
		app = (GumApplication) RuntimeEnvironment.getApplication();
		signInTaro();
		pref("tutorial_home_offered", true);
		pref("tutorial_free_offered", true);
		pref(GumApplication.PAIRED, "GP-01");
	}

	/** Lets the main looper and other threads (downloads, the firmware server) run until done. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle(100);
		}
		assertTrue("last dialog: " + message(latest()), done.call());
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	static boolean progressShowing() {
		return latest() instanceof ProgressDialog && latest().isShowing();
	}

	static String message(Dialog d) {
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}

	/** The showing alert's message (not a progress dialog). */
	static String alert() {
		Dialog d = latest();
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : message(d);
	}

	static boolean everShown(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (message.equals(message(d))) {
				return true;
			}
		}
		return false;
	}

	static void press(int which) {
		((AlertDialog) latest()).getButton(which).performClick();
		idle(0);
	}

	static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static boolean shown(Activity activity, Class<? extends Fragment> screen) {
		Fragment f = activity.getFragmentManager().findFragmentByTag(screen.getName());
		return f != null && f.isVisible();
	}
}
