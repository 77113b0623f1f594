package com.valtelin.jp.mouthband;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.TextView;

import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;
import com.valtelin.jp.mouthband.renderer.CircleRenderer;
import com.valtelin.jp.mouthband.renderer.DotModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadow.api.Shadow.extract;

/** The home screen: the signed-in name, the rings, the back key. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void signIn() {
		signInTaro();
	}

	@Test
	public void showsTheSignedInNameAndDrawsTheRingsUntilPaused() throws Exception {
		ActivityController<HomeActivity> controller = homeController();
		HomeActivity activity = controller.get();
		assertEquals("Signed in: Taro", ((TextView) activity.findViewById(R.id.home_user_name)).getText().toString());

		// The host's part: the TextureView's surface becomes available.
		TextureView wave = (TextureView) activity.findViewById(R.id.circle_wave);
		CircleRenderer renderer = (CircleRenderer) wave.getSurfaceTextureListener();
		for (int i = 0; i < 200 && renderer.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.WAITING, renderer.getState()); // no surface yet
		renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 480);
		Thread.sleep(300);
		assertEquals(Thread.State.RUNNABLE, renderer.getState()); // drawing a frame every 50 ms
		controller.pause();
		renderer.join(2000);
		assertFalse(renderer.isAlive());
	}

	@Test
	public void ringDotsStayAroundTheirCircle() {
		DotModel dots = new DotModel(0.1f);
		dots.init(800, 480, 0.4f);
		dots.setPaint(new Paint());
		Canvas canvas = new Canvas();
		for (int frame = 0; frame < 20; frame++) {
			dots.drawPath(canvas);
		}
		ShadowLegacyCanvas shadow = extract(canvas);
		assertEquals(20 * 2 * 81, shadow.getCirclePaintHistoryCount());
		for (int i = 0; i < shadow.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent dot = shadow.getDrawnCircle(i);
			double r = Math.hypot(dot.centerX - 400, dot.centerY - 240);
			assertTrue("dot at " + r, r > 320 * 0.8 && r < 320 * 1.2);
		}
	}

	@Test
	public void backClosesTheAppOnHomeButIsIgnoredWhileATutorialShows() {
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button); // the first start offers the play tutorial
		assertNotNull(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()));
		back(activity);
		assertFalse(activity.isFinishing());
		assertTrue(activity.getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName()).isVisible());

		activity = startHome();
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(HomeActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}
}
