/*
 * Runs a guided play session: MyGLSurfaceRenderer draws, a timing thread requests frames, and a
 * melody plays through a MediaPlayer, or through the GUMMusic singleton when no player exists.
 * Attachment data flows into a GPAttachmentLogger. The frame loop draws only after setGPLogger has
 * set one, and it starts at the first spriteFinish. SongFinish ends the loop and calls logFinish,
 * which finalises the logger, caches its quality in logQuarty and uploads it through LogPostUtil.
 * getFinishStartId later maps that quality to a result drawable. setMask and setProgress must be
 * called before the textures finish loading.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.LogPostUtil;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;
import com.valtelin.jp.mouthband.R;

import java.io.IOException;

import jp.lorratra.gummusic.GUMMusic;

public class MyGLSurfaceView extends GLSurfaceView implements Runnable,
		MyGLSurfaceRenderer.OnSpriteSetFinish, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, LogPostUtil.OnLogPostFinish {
	MyGLSurfaceRenderer renderer;
	volatile boolean isStop;
	volatile Thread thread;
	int deviceQuality = 0;
	private Context mContext;
	private GPAttachmentLogger logger;
	volatile long deleyTime;
	Handler handler = new Handler();
	View maskView;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Read by the timing thread; stays false until setGPLogger runs, and until then no frames are
	 * requested.
	 */
	volatile boolean isSetLogger = false;
	/**
	 * Set by onPrepared; together with the mask's visibility, it decides whether onPrepared or
	 * spriteFinish starts playback, so the player is not started before both are ready.
	 */
	boolean isPrepared = false;
	private GumProgressFragment mProgress;
	/**
	 * run sets this to -1 to arm logFinish, and logFinish then stores the quality score; before
	 * run starts it holds 0, so logFinish does nothing.
	 */
	private int logQuarty;

	public MyGLSurfaceView(Context context) {

		super(context);
		mContext = context;
		renderer = new MyGLSurfaceRenderer(context);
		renderer.setCallbacks(this);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// This constructor starts paused, while the attribute constructor starts running.
		isStop = true;
		deleyTime = 17;
		// The thread is created here but not started; the first spriteFinish starts it.
		thread = new Thread(this);
	}

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		renderer = new MyGLSurfaceRenderer(context);
		renderer.setCallbacks(this);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		isStop = false;
		deleyTime = 17;
		thread = new Thread(this);
	}

	/**
	 * メロディー再生のMediaPlayer設定
	 */
	public void initMediaPlayer(Activity activity) {
		mMediaPlayer = new MediaPlayer();
		// Builds an android.resource URI from the package name and the raw resource id.
		String uriPath = "android.resource://" + activity.getPackageName() +"/"+ R.raw.recommend03;
		Uri uri = Uri.parse(uriPath);
		try {
			mMediaPlayer.setDataSource(activity, uri);
			mMediaPlayer.setLooping(false);
			// prepareAsync returns before preparation is done. Playback starts once both the
			// player is prepared and the textures are set, whichever comes last.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
		} catch (IllegalArgumentException | IOException
				| IllegalStateException e) {
			e.printStackTrace();
			// Any setup failure releases the player, so isReadyMusic returns false and playback
			// falls back to GUMMusic.
			onCompletion(null);
		}
	}

	public void setGPLogger(GPAttachment attachment) {
		// Only the first call creates a logger, and none is created after SongFinish has zeroed
		// deleyTime.
		if (logger == null && deleyTime != 0) {
			logger = new GPAttachmentLogger(attachment);
			renderer.setLogger(logger);
			renderer.setAttachment(attachment);
			isSetLogger = true;
		}
	}

	public void AnimationStart() {
		isStop = false;
	}

	public void SongFinish(boolean animeStop) {
		// The zero check makes repeat calls no-ops, so logging and upload happen at most once per
		// session.
		if (deleyTime != 0) {
			if (animeStop) {
				renderer.SongFinish();
			}
			requestRender();
			// Runs before deleyTime is zeroed, because the guard above depends on deleyTime.
			logFinish();
			deleyTime = 0;
		}
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		logQuarty = -1;
		while (thread != null) {
			if (renderer.glAnime.scene == GLAnimation.SCENE.LOAD) {
				// スクリーン状態がロードだとき、処理は行わない
				continue;
			}
			//ディレイタイムが0なら抜ける
			if (deleyTime == 0) {
				break;
			}
			//ロガーセットが設定されていなければドローを描かない
			if (isSetLogger) {
				long endTime = System.currentTimeMillis();
				if (endTime - startTime > deleyTime) {
					startTime = System.currentTimeMillis();
					if (!isStop) {
						requestRender();

					}
				}
			}
		}
		L.d("naga");
		thread = null;
	}

	/**
	 * 停止中であれば再生開始。再生中であれば一時停止
	 */
	public void buttonClick() {
		// One toggle drives both the frame requests and the audio.
		isStop = !isStop;
		if (!isStop) {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			} else {
				GUMMusic.getInstance().playSong();
			}

		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
			} else {
				GUMMusic.getInstance().pauseSong();
			}
		}

	}

	/**
	 * 再生中であれば停止する。ロード中でなければtrueを戻す
	 */
	public boolean stopMusic() {
		// Returning false during loading tells the caller that nothing was paused.
		if (renderer.glAnime.scene == GLAnimation.SCENE.LOAD) {
			return false;
		} else {
			if (!isStop) {
				isStop = true;
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					if (GUMMusic.getInstance().isPlaying()) {
						GUMMusic.getInstance().pauseSong();
					}
				}
			}

		}
		return true;
	}

	public boolean chengeQuality(GPAttachment attachment) {

		return renderer.chengeAttachment(attachment);
	}

	public void addLayer() {

		renderer.addLayer();
	}

	public void deleteLayer() {

		renderer.deleteLayer();
	}

	@Override
	public void spriteFinish() {
		// Frames begin only after the textures are set. A recreated surface sets them again; the
		// frame loop started the first time goes on.
		if (thread != null && thread.getState() == Thread.State.NEW) {
			thread.start();
		}
		handler.post(new Runnable() {

			@Override
			public void run() {

				// The mask is hidden first, so an onPrepared arriving later sees GONE and starts
				// the player itself.
				maskView.setVisibility(View.GONE);
				mProgress.dismiss();
				if (mMediaPlayer != null && isPrepared) {
					mMediaPlayer.start();
				}

			}
		});

	}

	public void setMask(View view) {
		maskView = view;
	}

	public void setProgress(GumProgressFragment pg) {
		mProgress = pg;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		// maskView must be set before preparation completes.
		if (maskView.getVisibility() == View.GONE) {
			mp.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The frame loop ends with the view, however the screen was left.
		thread = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if (mMediaPlayer != null) {
			// After release the field is nulled, so isReadyMusic turns false and buttonClick uses
			// GUMMusic.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			L.w("start player null set");
		}

	}

	public boolean isReadyMusic() {
		return mMediaPlayer != null;
	}

	public void logFinish() {
		L.w("log start");
		if (logger != null && logQuarty == -1) {
			L.w("log data");
			// Setting this to 0 before finishing disarms the -1 guard, so a second call is a
			// no-op.
			logQuarty = 0;
			logger.finishLogging();
			// リザルトの画面のためにlogQuartyに保存しておく
			L.d("log quality:" + logger.brushing_quality_value);
			logQuarty = logger.brushing_quality_value;
			L.d("log quality:" + logQuarty);
			upLoadLog();
		}

	}

	/**
	 * Maps the score to a result image: below 33 gives finish_result1, 33 to 65 gives
	 * finish_result2, and 66 or more gives finish_result3; 50 gives result2, and an unset -1 gives
	 * result1.
	 */
	public int getFinishStartId() {

		// アップロード成功後はロガーが破棄されるため、保存済みの値を使う
		if (logger != null) {
			logQuarty = logger.brushing_quality_value;
		}
		L.d("log quality:" + logQuarty);
		int retId = 0;
		if (logQuarty < 33) {
			retId = R.drawable.finish_result1;
		} else if (logQuarty < 66) {
			retId = R.drawable.finish_result2;
		} else {
			retId = R.drawable.finish_result3;
		}
		return retId;
	}

	private void upLoadLog() {

		LogPostUtil logUtil = new LogPostUtil(mContext);
		logUtil.setCallbacks(this);
		logUtil.logPost(logger, 1);
		L.w("upLoadLog");
	}

	@Override
	public void success(String result) {
		// After success only the cached logQuarty remains for getFinishStartId, and setGPLogger
		// cannot make a new logger because deleyTime is already 0.
		logger = null;
		L.w("upLoadLog success");
	}

	@Override
	public void failed(String result) {
		// The logger is kept on failure, so getFinishStartId still reads its value.
		L.w("upLoadLog failed:" + result);

	}
}
