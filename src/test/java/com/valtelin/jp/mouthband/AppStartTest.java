package com.valtelin.jp.mouthband;

import android.app.Fragment;
import android.view.ViewGroup;

import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void homeActivityStartsWithHomeScreenMenuAndFfmpeg() throws Exception {
		HomeActivity activity = startHome();

		assertNotNull(activity.findViewById(R.id.main_content));
		Fragment home = activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
		assertNotNull(home);
		assertTrue(home.isVisible());
		assertNotNull(activity.findViewById(R.id.home_start_button));
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu_container);
		assertEquals(1, menu.getChildCount());
		assertNotNull(menu.findViewById(R.id.main_menu));

		// ffmpeg is copied from raw into the cache dir on a background thread.
		File ffmpeg = new File(activity.getCacheDir(), "ffmpeg");
		for (int i = 0; i < 100 && !ffmpeg.canExecute(); i++) {
			Thread.sleep(50);
		}
		assertTrue(ffmpeg.canExecute());
		assertTrue(ffmpeg.length() > 0);
	}
}
