/*
 * Same pipeline shape as the Free renderer, but with an opaque clear colour, standard alpha
 * blending and texture modulation, drawing through a GLAnimation held in glAnime. onSurfaceCreated
 * must run before frames matter: it loads the textures sized to the display, then fires
 * OnSpriteSetFinish, which MyGLSurfaceView uses to start its frame thread. The layer, song,
 * logger, attachment and removal methods forward straight to glAnime on the caller's thread. None
 * of them is queued onto the GL thread.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.Display;
import android.view.WindowManager;

import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceRenderer implements GLSurfaceView.Renderer {
	private Context context;
	int counter = 200;
	/**
	 * MyGLSurfaceView reads glAnime.scene directly to detect loading.
	 */
	GLAnimation glAnime = new GLAnimation();
	private OnSpriteSetFinish _callbacks;
	public void setCallbacks(OnSpriteSetFinish callbacks) {
	    _callbacks = callbacks;
	}
	public MyGLSurfaceRenderer(Context _context) {
        context = _context;
    }
	@Override
	public void onDrawFrame(GL10 gl) {
        //バッファをここで消しておく
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Depth is cleared with colour because depth testing is enabled.
		glAnime.draw(gl);
        
	}

	@Override
	//横向きと縦向き切り替わった時、サーフェスが初めて生成された時に呼ばれている
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		L.d("naga");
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
		L.d("naga");
        /** 背景色を設定 */  
		gl.glClearColor(0.0f, 0.6509804f, 0.88235295f, 1.0f);

		  
        /** 以下の設定を無効化 */
        gl.glDisable(GL10.GL_DITHER);
  
        /** 以下の設定を有効化*/
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_ALPHA_TEST);	    
  
        /** アルファブレンドを有効化 */	
        gl.glEnable(GL10.GL_BLEND);	
  
        /** ブレンド関数を設定*/	     
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);  
        // MODULATE multiplies the texel by the current colour, so a colour's alpha can fade
        // textured sprites.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        //これを追加する場合はアルファ値で画面を上書きするようになる
        //透明色の時は何も表示しない(背景色)になる
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        
        // Sized from the default display rather than the surface dimensions.
        glAnime.setTexture(gl, context.getResources(),context.getPackageName(),point.x,point.y);
        
        /** テクスチャセット完了をコールバック**/
        _callbacks.spriteFinish();
	}
	/**
	   * スプライト生成結果の非同期返却用インターフェース
	   */
	  public interface OnSpriteSetFinish {
		public void spriteFinish();

	  }
	public boolean chengeAttachment(GPAttachment attachment) {
		return glAnime.chengeAttachment(attachment);
	}
	public void addLayer() {
		glAnime.addLayer();
		
	}
	public void deleteLayer() {
		glAnime.deleteLayer();
		
	}
	public void SongFinish(){
		glAnime.SongFinish();
	}
	//ログ
	public void setLogger(GPAttachmentLogger _logger) {
		glAnime.setLogger(_logger);
	}
	//接続中のAttachmentを登録
	public void setAttachment(GPAttachment _attachment) {
		glAnime.setAttachment(_attachment);
	}
	//すべてのスプライトを消す
	public void spriteRemove() {
		glAnime.allSpriteRemove();
	}
}
