package com.valtelin.jp.mouthband;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.jp.gum.common.Utils.LogPostUtil;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.DialogInfo;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.gum.common.pojo.info.News;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.OpenGlView.MyGLSurfaceRenderer;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.PlayFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.lorratra.gummusic.GUMMusic;
import stubs.gl.HostGL;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play screen: the test plays the GL thread's part (the renderer's calls) with the GL stand-in;
 * the song engine stand-in keeps the song's clock on the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest extends AttachmentTestSupport {

	private final GL10 gl = HostGL.create();
	private HomeActivity activity;
	private MyGLSurfaceRenderer renderer;

	@Before
	public void openCanon() {
		// The melody before the song lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = startHome();
		click(activity, R.id.home_start_button);
		idle(1500);
		View canon = ((LinearLayout) activity.findViewById(R.id.song_area)).getChildAt(1);
		assertTrue(canon.findViewById(R.id.song_title_area).performClick());
		assertTrue(canon.findViewById(R.id.song_button).performClick());
		idle(0);
	}

	@After
	public void stopSongEngine() {
		GUMMusic.getInstance().stopSongMode();
	}

	@Test
	public void playsTheSongFromLoadingToTheResultAndHome() {
		pref("api_news_info", "{\"url\":\"file:///android_asset/news.html\"}");
		GumProgressFragment loading = SongModeTest.fragment(activity, GumProgressFragment.class);
		assertTrue(loading.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wait_init_back).getVisibility());
		idle(1500);
		assertTrue("connected and streaming", app.isStreaming());

		List<String> scenes = startScenes();
		assertEquals(Arrays.asList("READY", "ING", "START", "DRAW"), scenes);
		assertEquals(View.GONE, activity.findViewById(R.id.wait_init_back).getVisibility());
		assertFalse(loading.isShowing());
		assertTrue("the song starts after START", GUMMusic.getInstance().isPlaying());
		click(activity, R.id.play_pause_button);
		assertEquals("no pause while the melody before the song plays", View.GONE,
				activity.findViewById(R.id.play_pouse_view).getVisibility());

		// Brushing at the good pace adds the drum, then the violin, 3 s each.
		SongModeTest.steps(3100);
		assertEquals("00:03", text(R.id.play_timer_text));
		assertTrue(text(R.id.play_score_text).matches("score:\\s*\\d+"));
		assertTrue(flag("isAddGuitar"));
		draw(100);
		assertTrue("the drum joins once the guitar's add animation ends", flag("isAddDrum"));
		// The first area prompt (upper right) costs the hand a second to reach.
		SongModeTest.steps(5000);
		draw(100);
		assertTrue(flag("isAddViolin"));
		// No brushing for 3 s takes the violin away again.
		pref(GumApplication.STROKE_RATE, "0");
		SongModeTest.steps(3500);
		assertFalse(flag("isAddViolin"));
		assertTrue(flag("isAddDrum"));

		// The song's end (60 s): the result picture for the quality logged and posted, the news once.
		pref(GumApplication.STROKE_RATE, "3");
		View result = activity.findViewById(R.id.play_finish_view);
		for (int i = 0; i < 60 && result.getVisibility() != View.VISIBLE; i++) {
			idle(1000);
		}
		assertEquals(View.VISIBLE, result.getVisibility());
		assertFalse(app.isStreaming());
		List<LogPostUtil.PostedLog> logs = LogPostUtil.getPostedLogs(activity);
		assertEquals(1, logs.size());
		int quality = logs.get(0).quality;
		int expected = quality < 33 ? R.drawable.finish_result1 : quality < 66 ? R.drawable.finish_result2 : R.drawable.finish_result3;
		assertEquals(expected, shadowOf(((ImageView) activity.findViewById(R.id.play_finish_image)).getDrawable()).getCreatedFromResId());
		assertNotNull(SongModeTest.fragment(activity, DialogInfo.class));
		News news = new News();
		news.parseJson(pref("api_news_info"));
		assertEquals("shown once: the news is kept without its url", "", news.url);

		click(activity, R.id.play_finish_to_home);
		assertTrue(shown(activity, HomeFragment.class));
	}

	@Test
	public void tooHardShowsAndFadesPauseHoldsTheSongAndFinishGoesHome() {
		pref(GumApplication.STROKE_FORCE, "1.8");
		idle(1500);
		startScenes();
		View tooHard = activity.findViewById(R.id.play_too_hard_view);
		assertEquals(View.GONE, tooHard.getVisibility());
		SongModeTest.steps(6000); // the warning waits for the smoothed pressure to pass 35
		assertEquals(View.VISIBLE, tooHard.getVisibility());
		SongModeTest.steps(5000); // it fades after more than 2 s
		assertEquals(View.GONE, tooHard.getVisibility());

		// The melody before the song has ended, so the song can be paused.
		click(activity, R.id.play_pause_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play_pouse_view).getVisibility());
		double pausedAt = GUMMusic.getInstance().currentElapsedTime();
		idle(2000);
		assertEquals(pausedAt, GUMMusic.getInstance().currentElapsedTime(), 0);
		click(activity, R.id.play_stop_button_continue);
		assertEquals(View.GONE, activity.findViewById(R.id.play_pouse_view).getVisibility());
		idle(1000);
		assertEquals(pausedAt + 1000, GUMMusic.getInstance().currentElapsedTime(), 150);

		// The surface is made again (back from the background): the textures load again, one frame loop goes on.
		renderer.onSurfaceCreated(gl, null);
		assertTrue(ReflectionHelpers.<Thread>getField(PlayFragment.glView, "thread").isAlive());

		click(activity, R.id.play_pause_button);
		click(activity, R.id.play_stop_button_finish);
		assertTrue(shown(activity, HomeFragment.class));
		assertFalse(GUMMusic.getInstance().isPlaying());
		assertNull(PlayFragment.glView);
		assertEquals(1, LogPostUtil.getPostedLogs(activity).size());
	}

	@Test
	public void theBackKeyLeavesThePlayAndEndsItsFrameLoop() throws InterruptedException {
		idle(1500);
		startScenes();
		Thread frames = ReflectionHelpers.getField(PlayFragment.glView, "thread");
		backKey(activity);
		idle(1000);
		frames.join(1000);
		assertFalse(frames.isAlive());
	}

	/** Plays the GL thread's part up to the song's start; returns the scenes it passed. */
	private List<String> startScenes() {
		renderer = ReflectionHelpers.getField(PlayFragment.glView, "renderer");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 470);
		idle(0);
		List<String> scenes = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			String scene = ReflectionHelpers.getField(glAnime(), "scene").toString();
			if (!scenes.contains(scene)) {
				scenes.add(scene);
			}
			if (scene.equals("DRAW")) {
				break;
			}
			renderer.onDrawFrame(gl);
		}
		return scenes;
	}

	private void draw(int frames) {
		for (int i = 0; i < frames; i++) {
			renderer.onDrawFrame(gl);
		}
	}

	private Object glAnime() {
		return ReflectionHelpers.getField(renderer, "glAnime");
	}

	private boolean flag(String name) {
		return ReflectionHelpers.<Boolean>getField(glAnime(), name);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
