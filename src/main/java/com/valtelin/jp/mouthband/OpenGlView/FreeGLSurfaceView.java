/*
 * Hosts FreeGLSurfaceRenderer in render-when-dirty mode and drives it from its own timing thread.
 * The thread requests a frame each time more than deleyTime milliseconds have passed and isStop is
 * false. SongFinish, or detaching the view, ends the loop. When the renderer reports its textures
 * are set, spriteFinish moves to the UI thread to start the selecter animator, hide the mask and
 * dismiss the progress fragment. setMask, setSelectAnime and setProgress must therefore be called
 * before the surface is created.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;

public class FreeGLSurfaceView extends GLSurfaceView implements Runnable,FreeGLSurfaceRenderer.OnSpriteSetFinish{
	FreeGLSurfaceRenderer renderer;
	/**
	 * Shared between the UI thread and the timing thread, hence volatile.
	 */
	volatile boolean isStop;
	volatile Thread thread;
	int deviceQuality = 0;
	Handler handler = new Handler();
	/**
	 * Milliseconds between frame requests; 0 tells the loop to exit.
	 */
	volatile long deleyTime;
	View maskView;
	ObjectAnimator selecter ;
	private GumProgressFragment mProgress;
	/**
	 * No timing thread is started here and the view starts stopped, so frames come only from
	 * direct requestRender calls such as SongFinish.
	 */
	public FreeGLSurfaceView(Context context) {
		super(context);
		renderer = new FreeGLSurfaceRenderer(context);
        renderer.setCallbacks(this);
        //レンダラーをコンストラクタで設定
        setRenderer(renderer);
        //レンダラーの再描画モードに設定
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        isStop = true;
	}

	public FreeGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		 getHolder().setFormat(PixelFormat.TRANSLUCENT);
	     // RGBA 8-bit channels, 16-bit depth and no stencil, to match the translucent holder;
	     // GLSurfaceView accepts a config chooser only before setRenderer.
	     setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		//カスタムレンダラーの設定
        renderer = new FreeGLSurfaceRenderer(context);
        renderer.setCallbacks(this);
        //レンダラーをコンストラクタで設定
        setRenderer(renderer);
        //レンダラーの再描画モードに設定
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        isStop = false;
		// The loop started here runs until SongFinish sets deleyTime to 0 or the view is detached.
		thread = new Thread(this);
		thread.start();
	}
	public void AnimationStart() {
		isStop=false;
	}
	public void SongFinish() {
		// Requests one last frame before zeroing deleyTime makes the loop exit.
		requestRender();
		deleyTime = 0;
	}
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		// The check below is strictly greater-than, so with 17 ms a request fires at 18 ms or
		// later, about 55 per second at most.
		deleyTime = 17;
		while (thread != null) {
			// While loading, the loop keeps cycling without reaching the deleyTime check, so a
			// SongFinish during loading takes effect only after the scene leaves LOAD.
			if (renderer.freeAnime.scene == FreeAnimation.SCENE.LOAD) {
				// スクリーン状態がロードだとき、処理は行わない
				continue;
			}
			if (deleyTime == 0) {
				break;
			}
			long endTime = System.currentTimeMillis();
			if (endTime - startTime > deleyTime) {
				// The interval restarts from now, not from the previous deadline, so any lateness
				// carries into the next interval.
				startTime = System.currentTimeMillis();
				if (!isStop) {
					requestRender();
				}
			}
		}
		L.d("naga");
		// Cleared on exit so the thread field shows that no loop is running.
		thread = null;
		
	}
	@Override
	protected void onDetachedFromWindow() {
		// The frame loop ends with the view, however the screen was left.
		thread = null;
		super.onDetachedFromWindow();
	}
	public void selectInstru(int s) {
		renderer.selectInstru(s);
	}
	@Override
	public void spriteFinish() {
		// The Handler was built on the constructing thread, so the posted work runs on that
		// thread's looper instead of the GL thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// selecter, maskView and mProgress must all be set by now.
				selecter.start();
				maskView.setVisibility(View.GONE);
				mProgress.dismiss();
				mProgress = null;
			}
		});
		
	}
	public void setMask(View view) {
		maskView = view;
	}
	public void setSelectAnime(ObjectAnimator anime) {
		selecter = anime;
	}

	public void setProgress(GumProgressFragment pg) {
		mProgress = pg;
	}

	public boolean chengeQuality(GPAttachment attachment) {
		
		return renderer.chengeAttachment(attachment);
	}
	public void startRec() {
		renderer.startRec();
	}
}
