package com.valtelin.jp.mouthband;

import android.app.DialogFragment;
import android.os.Bundle;

import com.valtelin.jp.gum.common.Utils.LogPostUtil;
import com.valtelin.jp.gum.common.fragment.StopTooHardFragment;
import com.valtelin.jp.gum.common.service.StopTooHardService;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;
import com.valtelin.jp.mouthband.fragment.TutorilaFreeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rest-time rule (StopTooHardService, switched on the settings screen) as the home screen's
 * start and free buttons apply it: play is refused, with the time left, until three hours have
 * passed since the last brushing log.
 */
@RunWith(RobolectricTestRunner.class)
public class LibRestTimeTest {

	private static final long MINUTE = 60 * 1000L;

	@Before
	public void setUp() {
		signInTaro();
	}

	@Test
	public void bothPlayButtonsAreRefusedWithTheTimeLeftAfterABrushing() throws Exception {
		pref(StopTooHardService.KEY_ENABLE, true);
		// A song just ended: the play screen posts its log (kept on this machine).
		GPAttachmentLogger logger = new GPAttachmentLogger(new GPAttachment());
		logger.startLogging();
		logger.finishLogging();
		new LogPostUtil(RuntimeEnvironment.getApplication()).logPost(logger, 1);
		idle(0);

		HomeActivity activity = startHome();
		click(activity, R.id.home_free_button);
		assertEquals(180, restMinutes(activity));
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
		restDialog(activity).dismiss();
		idle(0);

		// The last brushing was 90 minutes ago.
		keepLogAt(System.currentTimeMillis() - 90 * MINUTE);
		clickAfterDebounce(activity, R.id.home_start_button);
		assertEquals(90, restMinutes(activity));
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()));
	}

	@Test
	public void playGoesOnWhenTheRuleIsOffOrTheRestIsOver() throws Exception {
		keepLogAt(System.currentTimeMillis() - MINUTE);
		HomeActivity activity = startHome();
		// The rule is off by default: a brushing a minute ago does not stop the start button.
		click(activity, R.id.home_start_button);
		assertNull(activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName()));
		assertNotNull(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()));

		pref(StopTooHardService.KEY_ENABLE, true);
		keepLogAt(System.currentTimeMillis() - 181 * MINUTE);
		clickAfterDebounce(activity, R.id.home_free_button);
		assertNull(activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName()));
		assertNotNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
	}

	/** Keeps one brushing log of the given time, as LogPostUtil keeps them. */
	private static void keepLogAt(long time) {
		pref("log_post_util_logs", "[{\"time\":" + time + ",\"quality\":50,\"type\":1}]");
	}

	private static DialogFragment restDialog(HomeActivity activity) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName());
		assertNotNull("the rest-time dialog is shown", f);
		assertTrue(f.getDialog().isShowing());
		return f;
	}

	/** The time left that the home screen handed to the rest-time dialog (setTime), in minutes. */
	private static int restMinutes(HomeActivity activity) {
		Bundle time = restDialog(activity).getArguments();
		return time.getInt("hours") * 60 + time.getInt("minutes");
	}
}
