/*
 * Drives HomeActivity under Robolectric through song mode's way in. It covers the play tutorial's
 * timed pages and tap-skips, sign-in and attachment connection, the song list's preview, stop,
 * switch and decide, and the ways back home. Fragments are found by tags equal to their class
 * names, and app reports the connection. framesFollowTheClock(true) makes steps() advance
 * animations frame by frame; tests turn it off before long idles that bring dialogs.
 * stopSongEngine runs after every test so song mode left running by one test does not reach the
 * next.
 */
package com.valtelin.jp.mouthband;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.PlayFragment;
import com.valtelin.jp.mouthband.fragment.SelectSongFragment;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorratra.gummusic.GUMMusic;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Song mode's way in: the play tutorial, sign-in and connect, and the song list. */
@RunWith(RobolectricTestRunner.class)
public class SongModeTest extends AttachmentTestSupport {

	/**
	 * The engine is reached through GUMMusic.getInstance() rather than through the activity, so
	 * its song mode is stopped here after each test.
	 */
	@After
	public void stopSongEngine() {
		GUMMusic.getInstance().stopSongMode();
	}

	@Test
	public void firstStartPlaysTheTutorialThenSignsInConnectsAndListsTheSongs() {
		// With the flag false, the start button opens the play tutorial first; tests that leave it
		// alone go straight to the song list.
		pref("tutorial_home_offered", false);
		HomeActivity activity = startHome();
		// Turned on before the tap, so the tutorial's fades move with steps() instead of jumping
		// to their end.
		framesFollowTheClock(true);
		assertTrue(activity.findViewById(R.id.home_start_button).performClick());
		steps(5500); // page 1 starts after 1 s and holds 3 s, then page 2 fades in over 1 s
		assertTrue(shown(activity, TutorialPlayFragment.class));
		View page1 = activity.findViewById(R.id.tuto_layout_1);
		View page2 = activity.findViewById(R.id.tuto_layout_2);
		View page3 = activity.findViewById(R.id.tuto_layout_3);
		// At 5.5 s, the 1 s delay, 3 s hold and 1 s fade have ended at 5 s: page 1 is out, page 2
		// fully in, page 3 not started. The 0.01 tolerance absorbs frame rounding.
		assertEquals(0f, page1.getAlpha(), 0.01f);
		assertEquals(1f, page2.getAlpha(), 0.01f);
		assertEquals(0f, page3.getAlpha(), 0.01f);

		// A tap cuts page 2 short and page 3 fades in.
		assertTrue(fragment(activity, TutorialPlayFragment.class).getView().performClick());
		// 1100 ms gives the 1 s fade one step of slack.
		steps(1100);
		// Once page 3 is in, page 1 is gone from layout, not just transparent.
		assertEquals(View.GONE, page1.getVisibility());
		assertEquals(0f, page2.getAlpha(), 0.01f);
		assertEquals(1f, page3.getAlpha(), 0.01f);
		// The attachment stays unconnected while the tutorial runs.
		assertFalse(app.isConnect());

		// Taps skip pages 3 to 6, the last half-way through the fade to page 7: page 6 goes, page 7 stays.
		for (int page = 3; page <= 6; page++) {
			assertTrue(fragment(activity, TutorialPlayFragment.class).getView().performClick());
			// Pages 3, 4 and 5 get 1100 ms each to finish their fades; after page 6's tap only 500
			// ms pass, so the fade to page 7 is about half done when the next tap lands.
			steps(page < 6 ? 1100 : 500);
		}
		assertTrue(fragment(activity, TutorialPlayFragment.class).getView().performClick());
		// Checked right after the mid-fade tap, with no idling between.
		assertEquals(View.GONE, activity.findViewById(R.id.tuto_layout_5).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tuto_layout_6).getVisibility());

		// Off again, so the minute-long idle runs the remaining animations to their end without
		// stepping each frame.
		framesFollowTheClock(false);
		idle(60000); // the other pages, then sign-in and connect
		assertTrue(app.isConnect());
		assertFalse(shown(activity, TutorialPlayFragment.class));
		assertTrue(shown(activity, SelectSongFragment.class));
		// The order is the child order of song_area, read row by row by titles().
		assertEquals(Arrays.asList("When the Saints Go Marching In", "Canon", "Aura Lee", "La Bamba",
				"My Grandfather's Clock"), titles(activity));
	}

	@Test
	public void aPauseInTheTutorialsFirstSecondStartsItsPagesOnce() {
		pref("tutorial_home_offered", false);
		// The controller is kept so the test can pause and resume the activity.
		ActivityController<HomeActivity> home = homeController();
		framesFollowTheClock(true);
		assertTrue(home.get().findViewById(R.id.home_start_button).performClick());
		// 500 ms in, the tutorial's 1 s start delay has not yet elapsed when the pause comes.
		steps(500);
		home.pause().resume(); // a call comes in and goes
		steps(2600); // page 1 starts 1 s after the return and holds 3 s
		// 2600 ms after the resume lies inside page 1's hold (1 s to 4 s), so page 1 is fully
		// shown and page 2 still hidden.
		assertEquals(1f, home.get().findViewById(R.id.tuto_layout_1).getAlpha(), 0.01f);
		assertEquals(0f, home.get().findViewById(R.id.tuto_layout_2).getAlpha(), 0.01f);
	}

	@Test
	public void aFailedSignInEndsTheTutorialAtHome() {
		pref("tutorial_home_offered", false);
		// With no stored user, sign-in fails once the tutorial is over.
		pref("api_current_user", null);
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		// A minute of idling runs the pages out without taps, then the failed sign-in.
		idle(60000);
		assertFalse(shown(activity, TutorialPlayFragment.class));
		assertTrue(shown(activity, HomeFragment.class));
		assertFalse(app.isConnect());
	}

	@Test
	public void songListPreviewsStopsPicksAnotherAndDecides() {
		// Sources and shadow players are collected in creation order, so index 0 belongs to the
		// first preview and index 1 to the second.
		final List<DataSource> sources = new ArrayList<>();
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every source reports an 8000 ms duration, which sets the preview bar's 8 s; the 0 is the
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(8000, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		// 1500 ms lets the song list come up with no tutorial before it.
		idle(1500);
		LinearLayout rows = activity.findViewById(R.id.song_area);
		// Rows follow the list order checked in the first test: child 1 is Canon, child 2 Aura
		// Lee.
		View canon = rows.getChildAt(1);
		View auraLee = rows.getChildAt(2);
		// Turned on only after the list is up, so the preview bar grows frame by frame under
		// steps().
		framesFollowTheClock(true);

		// A tap previews the song with a bar that fills the row in 8 s.
		assertTrue(canon.findViewById(R.id.song_title_area).performClick());
		steps(4000);
		assertEquals(DataSource.toDataSource(activity, Uri.parse("android.resource://"
				+ activity.getPackageName() + "/" + R.raw.canon)), sources.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// At 4 s of an 8 s preview the bar is half grown: 166 ± 10 against a full width of about
		// 332.
		assertEquals(166, canon.findViewById(R.id.animation_area).getLayoutParams().width, 10);
		assertEquals(R.drawable.select_song_pause, image(canon, R.id.play_pause_button));
		assertEquals(R.drawable.select_song_selected_ok_btn, image(canon, R.id.song_button));

		// A second tap stops it; the song stays chosen.
		assertTrue(canon.findViewById(R.id.song_title).performClick());
		idle(1000);
		// END means the preview player was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The bar keeps the width it had reached when stopped.
		assertEquals(166, canon.findViewById(R.id.animation_area).getLayoutParams().width, 10);
		assertEquals(R.drawable.select_song_play, image(canon, R.id.play_pause_button));
		assertEquals(R.drawable.select_song_selected_ok_btn, image(canon, R.id.song_button));

		// Another song clears the first one.
		assertTrue(auraLee.findViewById(R.id.play_pause_button).performClick());
		idle(500);
		assertEquals(0, canon.findViewById(R.id.animation_area).getLayoutParams().width);
		assertEquals(R.drawable.select_song_disable_ok_btn, image(canon, R.id.song_button));
		assertEquals(R.drawable.select_song_selected_ok_btn, image(auraLee, R.id.song_button));

		// Off before deciding, so the move to PlayFragment can complete during the idle.
		framesFollowTheClock(false);
		assertTrue(auraLee.findViewById(R.id.song_button).performClick());
		idle(500);
		// Deciding releases Aura Lee's preview, the second player created.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		assertTrue(shown(activity, PlayFragment.class));
		// Aura Lee sits at row index 2 and arrives as song id 3.
		assertEquals(3, fragment(activity, PlayFragment.class).getArguments().getInt("args_song_id"));
		assertEquals("", fragment(activity, PlayFragment.class).getArguments().getString("args_song_path"));
	}

	@Test
	public void okBeforeAnyChoiceOnlyPreviewsAndBackLeavesTheListDisconnected() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		HomeActivity activity = startHome();
		click(activity, R.id.home_start_button);
		idle(1500);
		View saints = ((LinearLayout) activity.findViewById(R.id.song_area)).getChildAt(0);
		// With no song chosen yet, OK starts Saints' preview instead of opening play: the list
		// stays and the row shows the pause icon.
		assertTrue(saints.findViewById(R.id.song_button).performClick());
		idle(500);
		assertTrue(shown(activity, SelectSongFragment.class));
		assertEquals(R.drawable.select_song_pause, image(saints, R.id.play_pause_button));

		// Back from the list goes home with the attachment still unconnected.
		click(activity, R.id.select_song_back_button);
		assertTrue(shown(activity, HomeFragment.class));
		assertFalse(app.isConnect());
	}

	/**
	 * With true, animations advance frame by frame as the looper's clock goes (Robolectric otherwise
	 * runs the clock on to an animation's end while idling); false before dialogs come and go.
	 */
	static void framesFollowTheClock(boolean follow) {
		ShadowChoreographer.setPaused(follow);
	}

	/** Idles in 100 ms steps, a frame or more each. */
	static void steps(long ms) {
		// Each pass idles 100 ms, and the last pass only the remainder: steps(250) idles 100, 100,
		// 50. steps(0) idles nothing.
		for (long t = 0; t < ms; t += 100) {
			idle(Math.min(100, ms - t));
		}
	}

	static <T extends android.app.Fragment> T fragment(HomeActivity activity, Class<T> screen) {
		// A missing fragment gives null, which cast passes through unchanged.
		return screen.cast(activity.getFragmentManager().findFragmentByTag(screen.getName()));
	}

	private static int image(View row, int id) {
		// Icons are compared by the resource id Robolectric recorded when the drawable was
		// created.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Collects each row's song_title text in child order.
	 */
	private static List<String> titles(HomeActivity activity) {
		LinearLayout rows = activity.findViewById(R.id.song_area);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
		}
		return titles;
	}
}
