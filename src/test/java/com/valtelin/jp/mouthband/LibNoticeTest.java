/*
 * Checks the home screen's important notice. User info stored with a notice url makes the home
 * screen show a DialogInfo fragment titled "Important notice", whose WebView loads that url.
 * Pressing its positive button removes the fragment, and a later pause and resume does not bring
 * it back.
 */
package com.valtelin.jp.mouthband;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.webkit.WebView;

import com.valtelin.jp.gum.common.fragment.DialogInfo;
import com.valtelin.jp.mouthband.Activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The important notice the server's user info names: the home screen shows it once, then clears
 * it in the stored user info so later visits skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibNoticeTest {

	@Test
	public void homeShowsTheImportantNoticeOnce() {
		String url = "file:///android_asset/notice.html";
		// The url sits under result.infoImportantUrl in the stored user info. It is written before
		// the controller is built, so the activity finds it as it starts.
		pref("api_user_info", "{\"result\":{\"infoImportantUrl\":\"" + url + "\"}}");

		ActivityController<HomeActivity> controller = homeController();
		HomeActivity activity = controller.get();
		// The notice dialog is registered under the DialogInfo class name as its fragment tag.
		DialogFragment notice = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DialogInfo.class.getName());
		assertNotNull(notice);
		AlertDialog dialog = (AlertDialog) notice.getDialog();
		assertEquals("Important notice", shadowOf(dialog).getTitle().toString());
		// The dialog's content view is the WebView, and its last loaded url must be exactly the
		// stored one.
		assertEquals(url, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertNull(activity.getFragmentManager().findFragmentByTag(DialogInfo.class.getName()));
		// Replaying pause and resume reruns the resume path. The fragment staying absent shows the
		// notice was cleared from the stored user info, not merely dismissed.
		controller.pause().resume();
		idle(0);
		assertNull(activity.getFragmentManager().findFragmentByTag(DialogInfo.class.getName()));
	}
}
