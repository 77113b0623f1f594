/*
 * Exercises free mode end to end under Robolectric. Covered: the free tutorial with a pause and
 * tap-skips; sign-in and attachment link, including the unsigned and link-failure routes home; the
 * instrument list's preview, stop, switch and decide; and FreeFragment's play screen. The play
 * screen checks camera preview, sample loading, scene drawing, stroke-driven sound, the too-hard
 * warning and release on back. It uses activity, controller, app, gl and helpers from
 * FreeTestBase, among them field(object, name) to read an object's fields by name. Strokes and
 * Pure Data output run off the main thread, so several steps pair Thread.sleep with idling the
 * main looper.
 */
package com.valtelin.jp.mouthband.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.mouthband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import jp.lorratra.gummusic.AudioManager;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free mode: tutorial and entry, the instrument list, and free play through Pure Data. */
@RunWith(RobolectricTestRunner.class)
public class FreeModeTest extends FreeTestBase {

	@Test
	public void freeShowsTheTutorialFirstThenSignsInConnectsAndListsTheInstruments() throws Exception {
		startHome();
		// The free tutorial has not been offered yet, so its fragment comes up under its
		// class-name tag.
		tapHome(R.id.home_free_button);
		TutorilaFreeFragment tutorial = (TutorilaFreeFragment) activity.getFragmentManager()
				.findFragmentByTag(TutorilaFreeFragment.class.getName());
		assertNotNull(tutorial);
		idle(500);
		controller.pause().resume(); // a call comes in and goes
		idle(1100);
		// After 500 + 1100 ms, page 1 is playing and nowPage already names PAGE2; the pause and
		// resume must not have started the pages a second time.
		assertEquals(TutorilaFreeFragment.TutoPage.PAGE2, tutorial.nowPage); // page 1 playing, once
		idle(5100);
		// 5100 ms more lets page 1 run out untouched, which moves nowPage on to PAGE3.
		assertEquals("page 1 ended by itself", TutorilaFreeFragment.TutoPage.PAGE3, tutorial.nowPage);
		// Six taps, 100 ms apart, skip pages 2 to 7.
		for (int page = 2; page <= 7; page++) {
			assertTrue(tutorial.getView().performClick()); // a tap skips the page
			idle(100);
		}
		assertEquals(View.GONE, activity.findViewById(R.id.tuto_txt_6).getVisibility());
		idle(2000); // signed in: the attachment connects
		assertTrue(app.isConnect());
		// The tutorial fragment is removed, not just hidden.
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
		Fragment list = activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName());
		assertTrue(list.isVisible());
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.song_area);
		// Six instruments, first a backing guitar and last the cello, in the same order as the six
		// selector buttons of the play test.
		assertEquals(6, rows.getChildCount());
		assertEquals("Guitar 1 (backing)", ((TextView) rows.getChildAt(0).findViewById(R.id.song_title)).getText());
		assertEquals("Cello", ((TextView) rows.getChildAt(5).findViewById(R.id.song_title)).getText());
	}

	@Test
	public void tutorialGoesBackHomeWhenNotSignedInOrTheConnectionIsCancelled() throws Exception {
		// With no stored user, the tutorial ends by sliding out to home without connecting.
		pref("api_current_user", null);
		startHome();
		tapThroughTheTutorial();
		idle(1000); // the tutorial slides out
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
		assertTrue(activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName()).isVisible());
		assertFalse(app.isConnect());

		// Signed in, but the attachment cannot be linked: cancelling the alert goes back home.
		pref("api_current_user", TARO);
		// Reset so the free button shows the tutorial again for the second run.
		pref("tutorial_free_offered", false);
		pref(GumApplication.LINK_FAILS, "true");
		tapThroughTheTutorial();
		idle(3000);
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(fail.isShowing());
		// The negative button cancels the failure alert.
		fail.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1000);
		assertNull(activity.getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName()));
		assertTrue(activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName()).isVisible());
	}

	@Test
	public void instrumentListPreviewsStopsAndDecides() throws Exception {
		openInstrumentList();
		// Row 0 is the first guitar and row 4 the violin, by the list order.
		ViewGroup guitar = instrumentRow(0), violin = instrumentRow(4);
		ImageView play = (ImageView) guitar.findViewById(R.id.play_pause_button);
		ImageView ok = (ImageView) guitar.findViewById(R.id.song_button);
		View bar = guitar.findViewById(R.id.animation_area);

		assertTrue(guitar.findViewById(R.id.song_title).performClick());
		idle(1000);
		assertEquals(R.drawable.select_song_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.select_song_selected_ok_btn, shadowOf(ok.getDrawable()).getCreatedFromResId());
		// The full bar is 332 dp converted to px and rounded to nearest: at density 1.0 that is
		// 332, so after 1 s the bar should be near 166, with tolerance 332 / 20 + 1 = 17.
		int full = (int) (332 * app.getResources().getDisplayMetrics().density + 0.5f);
		assertEquals("half way after 1 s", full / 2, bar.getLayoutParams().width, full / 20 + 1);
		// serviceOf finds the row's service object, whose mSoundPlayer holds the preview player.
		ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) field(serviceOf(guitar), "mSoundPlayer"));
		assertTrue(player.isReallyPlaying());

		assertTrue(play.performClick()); // stop
		// Stopping drops the player reference to null.
		assertNull(field(serviceOf(guitar), "mSoundPlayer"));
		assertEquals(R.drawable.select_song_play, shadowOf(play.getDrawable()).getCreatedFromResId());

		assertTrue(violin.findViewById(R.id.song_title).performClick()); // another one: the guitar row resets
		assertTrue(violin.findViewById(R.id.song_title).performClick());
		// The guitar row's reset is checked only after both violin taps.
		assertEquals(R.drawable.select_song_disable_ok_btn, shadowOf(ok.getDrawable()).getCreatedFromResId());
		assertEquals(0, bar.getLayoutParams().width);

		assertTrue(violin.findViewById(R.id.song_button).performClick()); // decide
		idle(100);
		FreeFragment play5 = (FreeFragment) activity.getFragmentManager().findFragmentByTag(FreeFragment.class.getName());
		// Row 4 arrives as args_song 5, one more than its row index.
		assertEquals(5, play5.getArguments().getInt("args_song"));
		// Back from free play returns to the instrument list, not home.
		tap(R.id.select_song_back_button);
		assertTrue(activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName()).isVisible());
	}

	@Test
	public void freePlayLoadsEachInstrumentAndStrokesSoundNotes() throws Exception {
		FreeFragment free = openFreePlay(3); // drums
		// Loading: the mask and the progress are up; the front camera is open.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wait_init_back).getVisibility());
		GumProgressFragment loading = (GumProgressFragment) activity.getFragmentManager()
				.findFragmentByTag(GumProgressFragment.class.getName());
		assertTrue(loading.isShowing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			// The fake holder's callbacks are fired by hand, as a device would once the surface
			// exists; only then is the camera previewing.
			cb.surfaceCreated(preview.getHolder()); // the system's surface
		}
		Camera camera = (Camera) field(free, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		// By the time the drum's selected mark is up, its samples are in the cache directory, as
		// kick.wav shows.
		awaitMusicReady(R.id.free_selected_drum);
		File cache = app.getCacheDir();
		assertTrue(new File(cache, "kick.wav").isFile());
		assertEquals("DRUM", ((TextView) activity.findViewById(R.id.free_select_text_view)).getText());
		// The loading mask and progress go only once the GL surface has drawn and the scene reads
		// DRAW.
		glSurfaceAndFramesUntilDraw();
		assertEquals(View.GONE, activity.findViewById(R.id.wait_init_back).getVisibility());
		assertFalse(loading.isShowing());
		assertEquals("DRAW", String.valueOf(scene()));

		// The selector opens and closes.
		View selector = activity.findViewById(R.id.animation_select_layout);
		// Closed, the selector sits below its place with a positive translationY; opening slides
		// it to 0, and a tap on the selector area slides it back. Each move gets 1100 ms.
		float closed = selector.getTranslationY();
		assertTrue(closed > 0);
		tap(R.id.free_selecter_visible_image);
		idle(1100);
		assertEquals(0f, selector.getTranslationY(), 0.01f);
		tap(R.id.free_view_selecter_erea);
		idle(1100);
		assertEquals(closed, selector.getTranslationY(), 0.01f);

		// Strokes (attachment readings, streaming since the connection) sound the drums.
		float level = 0;
		// Up to 50 readings of 100 ms each, until a nonzero level shows. The sleep gives the
		// engine real time to report its level, and idling the main looper then delivers it.
		for (int i = 0; i < 50 && level == 0; i++) {
			idle(100); // one reading
			Thread.sleep(20); // the engine reports its level as it sounds
			ShadowLooper.idleMainLooper();
			level = AudioManager.getInstance().getOutputVolume();
		}
		assertTrue("output level while notes sound", level > 0);
		// After 500 ms of real time without advancing the looper's clock, the level is back to
		// exactly 0.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(0f, AudioManager.getInstance().getOutputVolume(), 0f);

		// Each instrument loads its samples and its scene.
		int[] buttons = {R.id.select_guitar1, R.id.select_guitar2, R.id.select_guitar3, R.id.select_drum,
				R.id.select_violin, R.id.select_cello};
		int[] marks = {R.id.free_selected_guitar1, R.id.free_selected_guitar2, R.id.free_selected_guitar3,
				R.id.free_selected_drum, R.id.free_selected_violin, R.id.free_selected_cello};
		String[] samples = {"gt1_fsm_long10.wav", "gt2_cs7.wav", "gt3_e3.wav", "tom.wav", "vln5.wav", "vlc_fs.wav"};
		String[] names = {"GUITAR1", "GUITAR2", "GUITAR3", "DRUM", "Violin", "CELLO"};
		for (int i = 0; i < 6; i++) {
			tap(buttons[i]);
			assertTrue(samples[i], new File(cache, samples[i]).isFile());
			assertEquals(names[i], ((TextView) activity.findViewById(R.id.free_select_text_view)).getText());
			for (int j = 0; j < 6; j++) {
				// Only the tapped instrument's mark is VISIBLE; the other five are GONE.
				assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(marks[j]).getVisibility());
			}
			// One frame is drawn directly so freeAnime's selectInst and isSetInst reflect the tap.
			renderer().onDrawFrame(gl);
			Object anime = field(renderer(), "freeAnime");
			assertEquals(i + 1, field(anime, "selectInst"));
			assertEquals(true, field(anime, "isSetInst"));
		}

		// Pressing too hard shows the warning; it fades 2 s after it showed.
		pref(GumApplication.STROKE_FORCE, "2.0");
		View tooHard = activity.findViewById(R.id.play_too_hard_view);
		for (int i = 0; i < 100 && tooHard.getVisibility() != View.VISIBLE; i++) {
			idle(100);
		}
		assertEquals(View.VISIBLE, tooHard.getVisibility());
		pref(GumApplication.STROKE_FORCE, "1.0");
		// 3.1 s of real time plus 1.5 s of idling covers the 2 s until the fade.
		Thread.sleep(3100);
		idle(1500);
		assertEquals(View.GONE, tooHard.getVisibility());

		// Back: the list again; camera, Pure Data and the attachment let go.
		tap(R.id.select_song_back_button);
		assertTrue(activity.getFragmentManager().findFragmentByTag(FreeSelectFragment.class.getName()).isVisible());
		// Back releases the camera, stops Pure Data's audio and ends the attachment stream.
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(AudioManager.getInstance().isRunning());
		assertFalse(app.isStreaming());
	}

	@Test
	public void leavingFreePlayBeforePureDataConnectsLetsTheConnectionGo() throws Exception {
		openInstrumentList();
		assertTrue(instrumentRow(3).findViewById(R.id.song_title).performClick());
		assertTrue(instrumentRow(3).findViewById(R.id.song_button).performClick());
		activity.getFragmentManager().executePendingTransactions(); // free play opens
		backKey(activity); // and left at once
		Thread.sleep(200); // Pure Data's service is asked for on a thread of its own
		idle(1500);
		assertFalse(AudioManager.getInstance().isRunning());
		// No service connection is left bound once the half-opened play screen is gone.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	/** Free, then the free tutorial's pages tapped through one by one. */
	private void tapThroughTheTutorial() throws InterruptedException {
		// 1100 ms lets the tutorial come up; then seven taps, one per page, each followed by 100
		// ms.
		tapHome(R.id.home_free_button);
		idle(1100);
		TutorilaFreeFragment tutorial = (TutorilaFreeFragment) activity.getFragmentManager()
				.findFragmentByTag(TutorilaFreeFragment.class.getName());
		for (int page = 1; page <= 7; page++) {
			tutorial.getView().performClick();
			idle(100);
		}
	}

	/**
	 * Matches by identity: the service whose mSongTitle is the very title view of the row. Fails
	 * the test when none matches.
	 */
	private Object serviceOf(ViewGroup row) throws Exception {
		FreeSelectFragment list = (FreeSelectFragment) activity.getFragmentManager()
				.findFragmentByTag(FreeSelectFragment.class.getName());
		for (Object s : (java.util.List<?>) field(list, "mSelectSongServiceArrayList")) {
			if (field(s, "mSongTitle") == row.findViewById(R.id.song_title)) return s;
		}
		throw new AssertionError("no service for the row");
	}
}
