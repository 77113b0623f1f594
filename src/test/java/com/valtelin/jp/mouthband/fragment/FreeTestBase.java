package com.valtelin.jp.mouthband.fragment;

import android.content.ComponentName;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.R;

import org.junit.After;
import org.junit.Before;
import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import jp.lorratra.gummusic.AudioManager;
import stubs.gl.HostGL;

import static com.valtelin.jp.mouthband.HomeMenuUi.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for free mode tests: a signed-in user with a paired attachment, a back and a front
 * camera, media that plays for 2 s, Pure Data's service binder, display frames on the clock, and the GL
 * thread.
 */
public abstract class FreeTestBase {
	protected GumApplication app;
	protected ActivityController<HomeActivity> controller;
	protected HomeActivity activity;
	protected final GL10 gl = HostGL.create();

	@Before
	public void setUpHost() {
		app = (GumApplication) RuntimeEnvironment.getApplication();
		ShadowChoreographer.setPaused(true); // frames (and so animations) follow the clock
		signInTaro();
		pref(GumApplication.PAIRED, "GP-1");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile
					.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 512000, 30, 720, 480, 3, 96000, 44100, 1));
		}
		PdService pd = Robolectric.setupService(PdService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class), pd.onBind(null));
	}

	@After
	public void leave() {
		if (FreeFragment.glView != null) {
			FreeFragment.glView.SongFinish(); // ends its frame thread
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ShadowLooper.idleMainLooper();
	}

	protected HomeActivity startHome() {
		controller = homeController();
		activity = controller.get();
		return activity;
	}

	/** Taps a home button after the home buttons' one-second debounce. */
	protected void tapHome(int id) throws InterruptedException {
		clickAfterDebounce(activity, id);
		idle(100);
	}

	protected void tap(int id) {
		View v = activity.findViewById(id);
		assertNotNull(v);
		assertTrue(v.performClick());
		idle(100); // a transaction runs on the next frame
	}

	/** Lets the clock run frame by frame (a long step would skip the display frames between). */
	protected void idle(long millis) {
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
		}
	}

	protected ViewGroup instrumentRow(int index) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.song_area)).getChildAt(index);
	}

	/** Home (free tutorial seen) → free → sign-in and connect → instrument list. */
	protected void openInstrumentList() throws InterruptedException {
		pref("tutorial_free_offered", true);
		startHome();
		tapHome(R.id.home_free_button);
		idle(1500);
	}

	/** The instrument list → decides row index. */
	protected FreeFragment openFreePlay(int row) throws InterruptedException {
		openInstrumentList();
		assertTrue(instrumentRow(row).findViewById(R.id.song_title).performClick());
		assertTrue(instrumentRow(row).findViewById(R.id.song_button).performClick());
		idle(100);
		FreeFragment f = (FreeFragment) activity.getFragmentManager().findFragmentByTag(FreeFragment.class.getName());
		assertNotNull(f);
		return f;
	}

	/** Lets Pure Data's service connect and the patch say ready (the service waits 1 s on opening it). */
	protected void awaitMusicReady(int markerId) throws InterruptedException {
		for (int i = 0; i < 100 && !(AudioManager.getInstance().isRunning()
				&& activity.findViewById(markerId).getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(AudioManager.getInstance().isRunning());
	}

	protected GLSurfaceView.Renderer renderer() throws Exception {
		return (GLSurfaceView.Renderer) field(FreeFragment.glView, "renderer");
	}

	protected Object scene() throws Exception {
		return field(field(renderer(), "freeAnime"), "scene");
	}

	/** Plays the GL thread: the surface comes, then frames are drawn until the play scene. */
	protected void glSurfaceAndFramesUntilDraw() throws Exception {
		renderer().onSurfaceCreated(gl, null);
		renderer().onSurfaceChanged(gl, 800, 480);
		idle(100);
		for (int i = 0; i < 300 && !"DRAW".equals(String.valueOf(scene())); i++) {
			renderer().onDrawFrame(gl);
		}
	}

	protected static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
