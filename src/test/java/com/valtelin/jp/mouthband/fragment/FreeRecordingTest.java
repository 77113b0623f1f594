/*
 * Drives FreeFragment's recording on drums. Tapping rec first plays the melody, then a
 * MediaRecorder records the camera to video.mp4 while the sound goes to tmp.wav. A tap, or three
 * minutes measured from startTime, stops the take. Save merges the two files into a
 * mouthband_free_ movie inserted into MediaStore, and discard deletes both. startPlaying registers
 * LegacyMediaStore before free play opens so the insert is caught; ffmpeg writes the movie the
 * camera would, ffprobe lists the merged streams, and polling loops wait for the merge and watcher
 * threads.
 */
package com.valtelin.jp.mouthband.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.valtelin.jp.mouthband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static com.valtelin.jp.mouthband.HomeMenuUi.backKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free recording: the melody, then camera and sound; stop by tap or at 3 minutes; save or discard. */
@RunWith(RobolectricTestRunner.class)
public class FreeRecordingTest extends FreeTestBase {

	@Test
	public void recTapStopAndSaveMergesTheMovieIntoMovies() throws Exception {
		FreeFragment free = startPlaying();
		// The first rec tap only plays the melody: the recorder exists but is still initial, and
		// back is hidden.
		tap(R.id.free_rec_area);
		assertTrue("the melody plays first", ((MediaPlayer) field(free, "mMediaPlayer")).isPlaying());
		assertEquals("00:00", text(R.id.free_time_text_view));
		assertEquals(View.GONE, activity.findViewById(R.id.select_song_back_button).getVisibility());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorderState(free));

		idle(2000); // the melody ends: recording starts
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(free));
		String files = app.getFilesDir().getPath();
		// The recorder writes video.mp4 in the app's files directory.
		assertEquals(files + "/video.mp4", shadowOf((MediaRecorder) field(free, "myRecorder")).getOutputPath());
		// A real movie is written at the recorder's output path, so the merge has video to work
		// with.
		cameraWrites(files + "/video.mp4");
		idle(2000); // strokes while recording
		Thread.sleep(1100);
		idle(200);
		// The shown time counts whole seconds since startTime and may lag one second: with 3.4 s
		// elapsed, secs is 3, and 00:03 or 00:02 is accepted.
		long secs = (System.currentTimeMillis() - free.startTime) / 1000; // the time shown is the real one
		String shown = text(R.id.free_time_text_view);
		assertTrue(shown, shown.equals(String.format("00:%02d", secs)) || shown.equals(String.format("00:%02d", secs - 1)));
		assertTrue(secs >= 1);

		tap(R.id.free_rec_area); // stop
		ShadowLooper.idleMainLooper();
		// Up to 100 × 10 ms of real time for the watcher thread to see the stop and end.
		for (int i = 0; i < 100 && watcherRunning(); i++) {
			Thread.sleep(10);
		}
		assertFalse("the 3-minute watcher saw the stop", watcherRunning());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.free_rec_stop_view).getVisibility());
		assertEquals("REC", text(R.id.free_time_text_view));
		File wav = new File(files, "tmp.wav");
		// A 44-byte header plus 44100 frames × 4 bytes (two 16-bit channels) is one second; the
		// file must be longer.
		assertTrue(wav.length() > 44 + 4 * 44100); // over a second of stereo sound
		// A peak above 1000 of a possible 32767 means more than silence was written.
		assertTrue("notes were recorded", peak(wav) > 1000);

		// Cleared so awaitAlert sees only this save's alert.
		ShadowAlertDialog.reset();
		tap(R.id.free_rec_save_button);
		AlertDialog alert = awaitAlert();
		assertEquals("The movie has been saved.", shadowOf(alert).getMessage().toString());
		List<ContentValues> inserted = inserts();
		assertEquals(1, inserted.size());
		File movie = new File(inserted.get(0).getAsString("_data"));
		// The name carries an 8-digit and a 6-digit group after the prefix.
		assertTrue(movie.getName().matches("mouthband_free_\\d{8}_\\d{6}\\.mp4"));
		assertEquals("video/mp4", inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
		// ffprobe prints one codec_type per stream, one per line: one video and one audio stream.
		assertEquals("video\naudio\n", probe(movie));
		assertFalse(new File(files, "video.mp4").exists());
		assertFalse(wav.exists());
	}

	@Test
	public void recordingStopsAfterThreeMinutesAndAFailedMergeOrADiscardDropsTheTake() throws Exception {
		FreeFragment free = startPlaying();
		tap(R.id.free_rec_area);
		idle(2000);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(free));
		// Backdating startTime by 180 s makes the watcher find three minutes gone at its next
		// check.
		free.startTime = System.currentTimeMillis() - 180 * 1000L; // three minutes have passed
		// Polls up to 100 × 20 ms, idling the main looper each time so the watcher's stop reaches
		// the views.
		for (int i = 0; i < 100 && activity.findViewById(R.id.free_rec_stop_view).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.free_rec_stop_view).getVisibility());
		// The recorder reference is dropped once the take stops.
		assertNull(field(free, "myRecorder"));

		// The camera wrote no movie: the merge fails, alert 202, the sound is dropped.
		ShadowAlertDialog.reset();
		tap(R.id.free_rec_save_button);
		assertEquals("The movie could not be saved.", shadowOf(awaitAlert()).getMessage().toString());
		// The failed merge still deletes tmp.wav and closes the stop view.
		assertFalse(new File(app.getFilesDir(), "tmp.wav").exists());
		assertEquals(View.GONE, activity.findViewById(R.id.free_rec_stop_view).getVisibility());

		// Again, stopped by a tap, and discarded.
		tap(R.id.free_rec_area);
		idle(2000);
		// This time the camera's movie exists before the stop tap.
		cameraWrites(app.getFilesDir() + "/video.mp4");
		tap(R.id.free_rec_area);
		assertTrue(new File(app.getFilesDir(), "tmp.wav").exists());
		tap(R.id.free_rec_notsave_button);
		assertFalse(new File(app.getFilesDir(), "tmp.wav").exists());
		assertFalse(new File(app.getFilesDir(), "video.mp4").exists());
		// Neither the failed merge nor the discard added a row.
		assertEquals("no gallery row for the failed merge", 0, inserts().size());
	}

	@Test
	public void aPauseDuringTheMelodyLeavesRecReadyAgain() throws Exception {
		FreeFragment free = startPlaying();
		tap(R.id.free_rec_area); // the melody
		controller.pause().resume(); // a call comes in and goes
		idle(100);
		// After the pause during the melody, back is shown again and a rec tap plays the melody
		// anew.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.select_song_back_button).getVisibility());
		tap(R.id.free_rec_area);
		assertTrue("the melody plays again", ((MediaPlayer) field(free, "mMediaPlayer")).isPlaying());
		idle(2000);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(free));
	}

	@Test
	public void withNoCameraRecReportsTheFailureAndTheBackKeyEndsTheFrameLoop() throws Exception {
		// With no camera info registered, recording cannot get a camera.
		ShadowCamera.clearCameraInfo();
		startPlaying();
		tap(R.id.free_rec_area);
		idle(2100); // the melody ends: recording cannot start
		// Only the toast's opening text is compared.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("録画の開始に失敗しました"));
		assertEquals("REC", text(R.id.free_time_text_view));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.select_song_back_button).getVisibility());

		// The frame loop's thread is taken from glView before back, so it can be joined
		// afterwards.
		Thread frames = (Thread) field(FreeFragment.glView, "thread");
		backKey(activity);
		idle(1000);
		// Waits up to 1 s for the frame loop to end.
		frames.join(1000);
		assertFalse(frames.isAlive());
	}

	/**
	 * Set in startPlaying; inserts() reads the rows it collected.
	 */
	private LegacyMediaStore mediaStore;

	private FreeFragment startPlaying() throws Exception {
		// Registered under MediaStore.AUTHORITY before free play opens, so the save's insert lands
		// in LegacyMediaStore.
		mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		FreeFragment free = openFreePlay(3);
		awaitMusicReady(R.id.free_selected_drum);
		glSurfaceAndFramesUntilDraw();
		idle(1500); // connected and streaming
		return free;
	}

	/** The thread FreeFragment starts with a take to stop it at 3 minutes is still running. */
	private static boolean watcherRunning() {
		// Scans every live thread's stack for a run frame in a nested or anonymous class of
		// FreeFragment, whose names start with FreeFragment$.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(FreeFragment.class.getName() + "$") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int recorderState(FreeFragment free) throws Exception {
		return shadowOf((MediaRecorder) field(free, "myRecorder")).getState();
	}

	/** What the camera would write: a few seconds of video. */
	private static void cameraWrites(String path) throws Exception {
		// lavfi's testsrc makes 3 s of 320×240 video at 30 fps, encoded as MPEG-4 at path and
		// overwriting it (-y). A nonzero exit fails the test.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=duration=3:size=320x240:rate=30", "-c:v", "mpeg4", path).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	private static String probe(File movie) throws Exception {
		// csv=p=0 prints each stream's codec_type alone, without keys.
		Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
				"-of", "csv=p=0", movie.getPath()).start();
		// Standard output is read to its end before waiting, so a full pipe cannot stall the
		// process.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private static int peak(File wav) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			// Everything after the 44-byte header is read as samples.
			byte[] b = new byte[(int) f.length() - 44];
			f.seek(44);
			f.readFully(b);
			int peak = 0;
			for (int i = 0; i + 1 < b.length; i += 2) {
				// Low byte masked to 0..255, high byte shifted with its sign, then cast to short:
				// bytes 0x18, 0xFC give -1000, magnitude 1000. An odd trailing byte is skipped.
				peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
			}
			return peak;
		}
	}

	/** The merge runs in its own thread; its result comes back on the main thread. */
	private AlertDialog awaitAlert() throws InterruptedException {
		// Polls up to 300 × 50 ms (15 s), idling the main looper, until the latest dialog is an
		// AlertDialog other than a ProgressDialog.
		for (int i = 0; i < 300 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		return alert;
	}

	private List<ContentValues> inserts() {
		return mediaStore.videos;
	}

	/**
	 * The device's MediaStore as it serves an app with legacy external storage: a row names its file
	 * by path (_data). Robolectric's own MediaStore is the scoped-storage one, which refuses _data.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Copies of the inserted rows, in insert order.
		 */
		final List<ContentValues> videos = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Any other URI is refused with null.
			if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return null;
			videos.add(new ContentValues(values));
			// Ids run 1, 2, 3 by insert count.
			return ContentUris.withAppendedId(uri, videos.size());
		}

		/**
		 * The remaining operations do nothing and return null, 0 or true; only insert records
		 * rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
