package com.valtelin.jp.mouthband;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.valtelin.jp.gum.common.activity.TopActivity;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.SelectSongFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in on the home screen's play buttons (the tutorials already offered): without a signed-in
 * user nothing connects and the sign-in screen opens; signed in there, start reaches the song list.
 */
@RunWith(RobolectricTestRunner.class)
public class LibSignInTest extends AttachmentTestSupport {

	@Test
	public void playIsRefusedWithoutSignInAndTheSignInScreenLeadsToTheSongList() throws Exception {
		pref("api_current_user", null);
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		clickAfterDebounce(activity, R.id.home_free_button);
		idle(10000);
		assertNull("no connect progress", latest());
		assertFalse(app.isConnect());
		assertTrue(shown(activity, HomeFragment.class));
		assertNull(activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName()));

		// The sign-in screen opened; the user signs in there, and it opens the app again.
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), signIn.getComponent().getClassName());
		TopActivity top = Robolectric.buildActivity(TopActivity.class, signIn).setup().get();
		first(top.getWindow().getDecorView(), EditText.class).setText("Taro");
		first(top.getWindow().getDecorView(), Button.class).performClick();
		activity = Robolectric.buildActivity(HomeActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		clickAfterDebounce(activity, R.id.home_start_button);
		idle(2000);
		assertTrue(shown(activity, SelectSongFragment.class));
	}
}
