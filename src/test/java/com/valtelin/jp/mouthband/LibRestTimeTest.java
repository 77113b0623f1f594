package com.valtelin.jp.mouthband;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rest-time rule (StopTooHardService, switched on the settings screen) as the home screen's
 * start and free buttons apply it: play is refused, with the time left, until three hours have
 * passed since the last brushing log.
 */
@RunWith(RobolectricTestRunner.class)
public class LibRestTimeTest {

	private static final long MINUTE = 60 * 1000L;

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("api_current_user", "{\"name\":\"Taro\",\"icon\":\"\",\"idUser\":1}").commit();
	}

	@Test
	public void bothPlayButtonsAreRefusedWithTheTimeLeftAfterABrushing() throws Exception {
		prefs.edit().putBoolean(StopTooHardService.KEY_ENABLE, true).commit();
		// A song just ended: the play screen posts its log (kept on this machine).
		GPAttachmentLogger logger = new GPAttachmentLogger(new GPAttachment());
		logger.startLogging();
		logger.finishLogging();
		new LogPostUtil(context).logPost(logger, 1);
		ShadowLooper.idleMainLooper();

		HomeActivity activity = startHome();
		click(activity, R.id.home_free_button);
		assertEquals("Brushing too often is hard on your gums. Please rest 3 h 0 min before playing again.",
				restMessage(activity));
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
		dismissRest(activity);

		// The last brushing was 90 minutes ago.
		keepLogAt(System.currentTimeMillis() - 90 * MINUTE);
		Thread.sleep(1001); // the home buttons drop clicks within a second
		click(activity, R.id.home_start_button);
		assertEquals("Brushing too often is hard on your gums. Please rest 1 h 30 min before playing again.",
				restMessage(activity));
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

		prefs.edit().putBoolean(StopTooHardService.KEY_ENABLE, true).commit();
		keepLogAt(System.currentTimeMillis() - 181 * MINUTE);
		Thread.sleep(1001);
		click(activity, R.id.home_free_button);
		assertNull(activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName()));
		assertNotNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
	}

	private HomeActivity startHome() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void click(HomeActivity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Keeps one brushing log of the given time, as LogPostUtil keeps them. */
	private void keepLogAt(long time) {
		prefs.edit().putString("log_post_util_logs", "[{\"time\":" + time + ",\"quality\":50,\"type\":1}]").commit();
	}

	private static String restMessage(HomeActivity activity) {
		Fragment f = activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName());
		assertNotNull("the rest-time dialog is shown", f);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) f).getDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	private static void dismissRest(HomeActivity activity) {
		((DialogFragment) activity.getFragmentManager().findFragmentByTag(StopTooHardFragment.class.getName())).dismiss();
		ShadowLooper.idleMainLooper();
	}
}
