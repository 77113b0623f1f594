/*
 * Sets up a 2D OpenGL ES pipeline for a GLSurfaceView and hands each frame to a FreeAnimation held
 * in freeAnime. onSurfaceCreated sets the fixed GL state, loads the textures sized to the display
 * and then fires OnSpriteSetFinish, so setCallbacks must run before the surface exists.
 * onSurfaceChanged maps GL units to pixels, and onDrawFrame clears and draws. selectInstru,
 * chengeAttachment and startRec run on the caller's thread, not the GL thread.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.Display;
import android.view.WindowManager;

import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FreeGLSurfaceRenderer implements GLSurfaceView.Renderer {
	private Context context;
	/**
	 * Package-visible so FreeGLSurfaceView's frame thread can read freeAnime.scene directly.
	 */
	FreeAnimation freeAnime = new FreeAnimation();
	/**
	 * Called with no null check in onSurfaceCreated, so it must be set before the surface is
	 * created.
	 */
	private OnSpriteSetFinish _callbacks;
	public void setCallbacks(OnSpriteSetFinish callbacks) {
	    _callbacks = callbacks;
	}
	public FreeGLSurfaceRenderer(Context _context) {
        context = _context;
    }
	@Override
	public void onDrawFrame(GL10 gl) {
		// The depth buffer is cleared too, because depth testing is on; stale depth values would
		// otherwise reject this frame's fragments.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        freeAnime.draw(gl);
	}

	@Override
	//横向きと縦向き切り替わった時、サーフェスが初めて生成された時に呼ばれている
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		/** GLの表示領域を設定ビューポート*/
		gl.glViewport(0, 0, width, height);
		 
        /** これ以降の処理をテクスチャ貼り付け用の設定にする。 */
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
        /** テクスチャを貼り付けるポリゴンの座標設定*/ 
		GLU.gluOrtho2D(gl, 0.0f, width, 0.0f, height);		
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		 
        /** 背景色を設定 */  
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		  
        /** 以下の設定を無効化 */
        gl.glDisable(GL10.GL_DITHER);
  
        /** 以下の設定を有効化*/
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_ALPHA_TEST);
  
        /** アルファブレンドを有効化 */
        gl.glEnable(GL10.GL_BLEND);
  
        /** ブレンド関数を設定*/
        gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        // The size comes from the default display, not from the surface width and height that
        // onSurfaceChanged receives.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);

		freeAnime.setTexture(gl, context.getResources(),context.getPackageName(),point.x,point.y);
		
		 // Runs on the GL thread, so receivers must post any view work to the UI thread.
		 _callbacks.spriteFinish();
	}
	public void selectInstru(int s){
		freeAnime.selectInstr(s);
	}
	public boolean chengeAttachment(GPAttachment attachment) {
		
		return freeAnime.chengeAttachment(attachment);
	}
	public void startRec() {
		freeAnime.startRec();
	}
	/**
	   * スプライト生成結果の非同期返却用インターフェース
	   */
	  public interface OnSpriteSetFinish {
		/**
		 * Fired after every onSurfaceCreated, so again whenever the GL context is rebuilt.
		 */
		public void spriteFinish();

	  }
}
