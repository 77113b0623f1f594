package com.valtelin.jp.mouthband;

import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in on the home screen's play buttons (the tutorials already offered): without a signed-in
 * user nothing connects.
 */
@RunWith(RobolectricTestRunner.class)
public class LibSignInTest extends AttachmentTestSupport {

	@Test
	public void playIsRefusedWithoutSignIn() throws Exception {
		pref("api_current_user", null);
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		clickAfterDebounce(activity, R.id.home_free_button);
		idle(10000);
		assertNull("no connect progress", latest());
		assertFalse(app.isConnect());
		assertTrue(shown(activity, HomeFragment.class));
		assertNull(activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName()));
	}
}
