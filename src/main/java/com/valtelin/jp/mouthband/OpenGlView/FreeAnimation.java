/*
 * Draws a free-play brushing screen with OpenGL ES 1.x draw-texture calls. The layers are a face
 * backdrop, a denture outline whose regions pulse for the reported brushing area, an instrument
 * animation with a fever variant, a pair of effect sprites, and ready/start overlays. setTexture
 * must run first, with a GL context current: it loads every texture and sets the scene to READY.
 * draw is then called once per frame; it steps the SCENE machine READY→ING→START→DRAW and paces
 * frame advances from allCounter and deley. chengeAttachment feeds brushing data in, setting
 * deley, the fever and effect flags and the highlighted area, and forwards the area and
 * acceleration to GUMMusic. selectInstr and startRec only set flags that draw acts on later.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.lorratra.gummusic.GUMMusic;

public class FreeAnimation {

	/**
	 * Captured by setTexture; the sprite classes make all their GL calls through this field, not
	 * their own parameters, so it must be assigned before any sprite is built.
	 */
	GL10 gl;
	Resources res;
	String packegeName;
	DentureSprite baseSprite;
	DentureSprite[] dentures;
	MySprite animeInstr,animeStart,animeReady,animeFever,animeIn,effect,effectFont,faceBase,faceBaseMask;
	/**
	 * selectInst stays -1 until selectInstr picks an instrument; allCounter counts draw calls and
	 * drives pacing and pulsing; deley is the pacing divisor in draw, where 0 freezes frame
	 * advancement.
	 */
	int height, width, selectInst = -1, allCounter = 0, deley = 3;
	float quality = 0, speed = 0;
	String areaName = "";
	/**
	 * isFever queues a fever pass for the end of the current normal loop, while isFeverDraw means
	 * that pass is playing; isSetInst false asks drawInst to rebuild the instrument sprites.
	 */
	boolean isFever, isFeverDraw, isSetInst,isEffetDraw,isReadyAnime,isStartAnime;
	/**
	 * Written by setTexture and draw and read by chengeAttachment; volatile, so a scene change
	 * made in one thread is visible to another.
	 */
	volatile SCENE scene;

	public void setTexture(GL10 _gl, Resources _res, String _packegename,
			int w, int h) {
		L.d("hoshi");
		scene = SCENE.LOAD;
		gl = _gl;
		res = _res;
		packegeName = _packegename;
		width = w;
		height = h;

		// Scaled to the screen height and then enlarged 30%, so it can overflow and get negative
		// offsets: h=720 and bitmap height 600 give scale 1.56, a drawn height of 936 and
		// y=(720-936)/2=-108.
		faceBase = new MySprite(gl, res, "mask2");
		faceBase.setScale(h);
		faceBase.scale *= 1.3;
		faceBase.x = (w - (int) (faceBase.w * faceBase.scale)) / 2;
		faceBase.y = (h - (int) (faceBase.h * faceBase.scale)) / 2;

		// The last argument 29 loads 30 frames, indices 0 to 29.
		effect = new MySprite(gl, res,
				res.getString(R.string.play_anime_effect), 29);
		effect.setScale(h);
		effect.scale *= 0.6;
		// sw is the drawn height at 60% of screen height, and ew is the height after growing by
		// half (90%); shifting left by half the difference hangs the sprite off the left edge,
		// e.g. h=720 gives sw=432, ew=648 and x=-108.
		int sw=(int) (effect.h * effect.scale);
		effect.scale *= 1.5;
		int ew=(int) (effect.h * effect.scale);
		effect.x=-(int)((ew-sw)*0.5);
		effect.y=(h - (int) (effect.h * effect.scale)) / 2;

		// The copy takes the textures, size and scale but starts at x=y=0 with counter 0, so it is
		// placed here; with the numbers above x=w-540.
		effectFont=new MySprite(effect);
		effectFont.y=(h - (int) (effectFont.h * effectFont.scale)) / 2;
		effectFont.x=w-(int)((ew+sw)*0.5);

		// DentureSprite.setScale sizes the outline to 80% of the screen height, and it is then
		// centred.
		baseSprite = new DentureSprite(gl, res,
				res.getString(R.string.play_denture_base));
		baseSprite.setScale(h);
		baseSprite.x = (w - (int) (baseSprite.w * baseSprite.scale)) / 2;
		baseSprite.y = (h - (int) (baseSprite.h * baseSprite.scale)) / 2;

		// Width becomes 30% of the screen width, and the sprite is centred; animeReady below is
		// sized the same way.
		animeStart= new MySprite(gl, res, res.getString(R.string.play_anime_start),29);
		animeStart.setScaleW(w);
		animeStart.scale*=0.3;
		animeStart.y=(int) ((h-(animeStart.h*animeStart.scale))/2);
		animeStart.x=(int) ((w-(animeStart.w*animeStart.scale))/2);

		animeReady= new MySprite(gl, res, res.getString(R.string.play_anime_ready),29);
		animeReady.setScaleW(w);
		animeReady.scale*=0.3;
		animeReady.y=(int) ((h-(animeReady.h*animeReady.scale))/2);
		animeReady.x=(int) ((w-(animeReady.w*animeReady.scale))/2);

		// Offsets of each region from the centre, as fractions of the base outline's bitmap size;
		// index order matches brushingAreaNameId and the indices draw uses. Example: base w=500
		// and scale 0.96 shift region 1 right by about 0.3586*0.96*500 ≈ 172 pixels.
		float[][] brushingPosition = {
				{ 0f, 0.4362056F},{ 0.35857436f, 0.21295327f},
				{ 0.35857436f, -0.21295327f},{ 0f, -0.4352056f},
				{ -0.35857436f, -0.21295327f},{ -0.35857436f, 0.21295327f} };

		int[] brushingAreaNameId = { R.string.play_denture_uf,
				R.string.play_denture_ur, R.string.play_denture_dr,
				R.string.play_denture_df, R.string.play_denture_dl,
				R.string.play_denture_ul };


		// Each region reuses the base scale so it lines up with the outline; it is centred and
		// then shifted by its offset.
		dentures = new DentureSprite[6];
		for (int i = 0; i < 6; i++) {
			dentures[i] = new DentureSprite(gl, res,
					res.getString(brushingAreaNameId[i]));
			dentures[i].scale = baseSprite.scale;
			dentures[i].x = (w - (int) (dentures[i].w * dentures[i].scale)) / 2;
			dentures[i].x += brushingPosition[i][0]
					* dentures[i].scale
					* baseSprite.w;
			dentures[i].y = (h - (int) (dentures[i].h * dentures[i].scale)) / 2;
			dentures[i].y += brushingPosition[i][1]
					* dentures[i].scale
					* baseSprite.h;
		}
		// With selectInst still -1 nothing is loaded here; a later selectInstr clears isSetInst so
		// drawInst loads the sprites.
		if(selectInst!=-1){
			chengeInstr();

			// animeIn is the intro played in the ING scene, sharing animeInstr's scale and placed
			// at scaled offsets from it; case 4 loads none because draw skips the intro for that
			// number.
			switch (selectInst) {
			case 1:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_guitar),44);
				animeIn.scale=animeInstr.scale;
				animeIn.x=animeInstr.x+(int)(25*animeIn.scale);
				animeIn.y=animeInstr.y+(int)(15*animeIn.scale);

				break;
			case 2:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_guitar3),44);
				animeIn.scale=animeInstr.scale;
				animeIn.x=animeInstr.x+(int)(25*animeIn.scale);
				animeIn.y=animeInstr.y+(int)(15*animeIn.scale);

				break;
			case 3:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_guitar2),44);
				animeIn.scale=animeInstr.scale;
				animeIn.x=animeInstr.x+(int)(25*animeIn.scale);
				animeIn.y=animeInstr.y+(int)(15*animeIn.scale);

				break;
			case 4:

				break;
			case 5:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_violin),44);
				animeIn.scale=animeInstr.scale*1.1f;
				animeIn.x=animeInstr.x+(int)(15*animeIn.scale);
				animeIn.y=animeInstr.y-(int)(20*animeIn.scale);
				break;
			case 6:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_cello),44);
				animeIn.scale=animeInstr.scale;
				animeIn.x=animeInstr.x+(int)(30*animeIn.scale);
				animeIn.y=animeInstr.y+(int)(5*animeIn.scale);

				break;
			default:
				animeIn=new MySprite(gl, res, res.getString(R.string.play_anime_in_guitar),44);

				break;
			}

		}

		// Per-session flags start cleared; isSetInst is true because any instrument was just
		// loaded, so drawInst does not reload it.
		isFever = false;
		isFeverDraw = false;
		isSetInst=true;
		isEffetDraw=false;
		isStartAnime=false;
		isReadyAnime=false;

		// draw moves READY on to ING at its next call.
		scene =SCENE.READY;
	}

	/**
	 * Only records the choice; the textures are rebuilt later inside drawInst, during a draw call,
	 * or by setTexture.
	 */
	public void selectInstr(int s) {
		isSetInst=false;
		selectInst = s;

	}

	/**
	 * The old normal and fever textures are freed first, so repeated switches do not pile up GL
	 * textures.
	 */
	private void chengeInstr() {
		if (animeInstr != null)
			animeInstr.DeleteTexture(gl);
		if (animeFever != null)
			animeFever.DeleteTexture(gl);

		// Cases 1–3 and default fill 50% of the screen height and the others 40%, vertically
		// centred near the left; the fever sprite copies the scale and is offset by pixel amounts
		// times that scale. For case 1, height 720 and bitmap 600 give scale 0.6,
		// y=(720-360)/2=180 and fever x=(int)(40*0.6)=24.
		switch (selectInst) {
		case 1:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_guitar),29);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.5;
			animeInstr.x=0;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_guitar),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x+(int)(40*animeFever.scale);
			animeFever.y=animeInstr.y;
			break;
		case 2:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_guitar3),29);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.5;
			animeInstr.x=0;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_guitar3),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x+(int)(0*animeFever.scale);
			animeFever.y=animeInstr.y-(int)(58*animeFever.scale);
			break;

		case 3:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_guitar2),29);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.5;
			animeInstr.x=0;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_guitar2),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x+(int)(0*animeFever.scale);
			animeFever.y=animeInstr.y-(int)(58*animeFever.scale);
			break;

		case 4:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_drum),44);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.4;
			animeInstr.x=(int) (30 * animeInstr.scale);
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_drum),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x-(int)(38*animeFever.scale);
			animeFever.y=animeInstr.y+(int)(10*animeFever.scale);

			break;

		case 5:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_violin),44);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.4;
			animeInstr.x=20;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_violin),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x-(int)(20*animeFever.scale);
			animeFever.y=animeInstr.y;
			break;

		case 6:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_cello),29);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.4;
			animeInstr.x=20;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_cello),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x+(int)(15*animeFever.scale);
			animeFever.y=animeInstr.y-(int)(30*animeFever.scale);
			break;

		default:
			animeInstr = new MySprite(gl, res,
					res.getString(R.string.play_anime_normal_guitar),29);
			animeInstr.setScale(height);
			animeInstr.scale *= 0.5;
			animeInstr.x=0;
			animeInstr.y = (height - (int) (animeInstr.h * animeInstr.scale)) / 2;
			animeFever= new MySprite(gl, res,
					res.getString(R.string.play_anime_fever_guitar),44);
			animeFever.scale=animeInstr.scale;
			animeFever.x=animeInstr.x+(int)(40*animeFever.scale);
			animeFever.y=animeInstr.y;
			break;
		}



	}

	/**
	 * Returns false only in END, otherwise true. In ING deley is pinned at 3, so the intro
	 * advances every 6/3=2 frames; in DRAW quality=1.1-q/100 (q=80 gives 0.3) and deley comes from
	 * brushingCycle.
	 */
	public boolean chengeAttachment(GPAttachment attachment) {
		if (scene == SCENE.END) {
			return false;
		}
		if (scene == SCENE.ING) {
			deley = 3;
		}

		if (scene == SCENE.DRAW) {
			quality = 1.1f - (attachment.brushingQuality / 100.0f);
			speed = attachment.brushingCycleFloat;
			deley = attachment.brushingCycle;

			// Fever is queued only when an update arrives while allCounter is a multiple of 1800
			// (0, 1800, 3600...), quality is above 20%, and no fever is pending or playing.
			if (allCounter % 1800 == 0
					&& (attachment.brushingQuality / 100.0f) > 0.2
					&& !isFever && !isFeverDraw) {
				isFever = true;
			}
			// The effect pair starts when the music output volume is positive and runs until
			// drawInst sees its last frame.
			if (GUMMusic.getInstance().getOutputVolume() > 0 && !isEffetDraw) {
				isEffetDraw = true;
			}

			// The area name picks the highlighted regions in draw; it and the acceleration
			// difference also go to the GUMMusic singleton.
			areaName = attachment.freeModeAreaName;
			GUMMusic.getInstance().setCurrentPosition(areaName);
			GUMMusic.getInstance().update(attachment.defferenceAccel.x,
					attachment.defferenceAccel.y,
					attachment.defferenceAccel.z);
		}

		return true;
	}

	/**
	 * Starts the ready overlay; when it finishes, draw chains the start overlay.
	 */
	public void startRec() {
		isReadyAnime=true;
	}


	/**
	 * Layer order is backdrop, scene step, counter increment, outline and highlights, overlays,
	 * then frame advancement, so later draws sit on top.
	 */
	public void draw(GL10 _gl) {

		faceBase.MySpriteDraw(_gl);

		// READY goes to ING at once; ING plays the intro until its last frame (skipped for
		// instrument 4), then zeroes deley and goes to START; START becomes DRAW next frame.
		switch (scene) {
		case READY:
			scene = SCENE.ING;break;
		case ING:
			if(selectInst==4){
				deley=0;
				scene=SCENE.START;
			}
			else{
				if(animeIn.endflg){
					// deley 0 halts frame advancement until chengeAttachment sets a new pace in
					// DRAW.
					deley=0;
					scene=SCENE.START;
				}
				else{
					animeIn.animetionDraw(_gl);
				}
			}
			break;
		case START:
			scene = SCENE.DRAW;break;
		case DRAW:
			drawInst(_gl);break;
		}

		allCounter++;

		baseSprite.SpriteDraw(gl);
		// Each area name lights two region sprites by index; "Unknown", the initial empty string
		// or any other name lights none.
		if (!areaName.equals("Unknown")) {
			if (areaName.equals("Left")) {
				dentures[4].SpriteDrawFed(gl);
				dentures[5].SpriteDrawFed(gl);
			} else if (areaName.equals("Right")) {
				dentures[1].SpriteDrawFed(gl);
				dentures[2].SpriteDrawFed(gl);
			} else if (areaName.equals("Low")) {
				dentures[2].SpriteDrawFed(gl);
				dentures[4].SpriteDrawFed(gl);
			} else if (areaName.equals("Up")) {
				dentures[1].SpriteDrawFed(gl);
				dentures[5].SpriteDrawFed(gl);
			} else if (areaName.equals("Front")) {
				dentures[3].SpriteDrawFed(gl);
				dentures[0].SpriteDrawFed(gl);
			}
		}
		// The start overlay advances every second frame and hides after its last frame, with
		// endflg cleared so it can replay.
		if(isStartAnime){
			animeStart.animetionDrawSR(gl);
			if(allCounter%2==0)
				animeStart.addCounter();
			if(animeStart.endflg){
				isStartAnime=false;
				animeStart.endflg=false;
			}
		}
		// The ready overlay advances every fifth frame and on its last frame hands over to the
		// start overlay.
		if(isReadyAnime){
			animeReady.animetionDrawSR(gl);
			if(allCounter%5==0)
				animeReady.addCounter();
			if(animeReady.endflg){
				isStartAnime = true;
				isReadyAnime = false;
				animeReady.endflg=false;
			}
		}


		if (deley == 0) {
		} else {
			// Advances once every 6/deley frames using integer division, floored at 1: deley 1
			// gives every 6th frame, 2 every 3rd, 3 every 2nd, and 4 or more (or negative) every
			// frame.
			int tmpdelay = 6 / deley;
			if (tmpdelay < 1)
				tmpdelay = 1;
			
			if (allCounter % tmpdelay == 0) {
				switch (scene) {
				case ING:{
					if(selectInst!=4){
						animeIn.addCounter();
					}
					break;
				}
				case DRAW:{
					addDraeInst();break;
				}
				default:
					break;
				}

			}
		}

	}

	/**
	 * A pending selectInstr is applied here, inside a draw call where GL calls are valid: fever
	 * and effect state are reset and the instrument sprites rebuilt. A queued fever starts only
	 * once the normal loop reaches its last frame, then plays one full pass.
	 */
	public void drawInst(GL10 _gl){
		if(!isSetInst){
			isFeverDraw = false;
			isFever = false;
			isSetInst=true;
			isEffetDraw=false;
			effect.counter=0;
			effectFont.counter=0;
			effect.endflg=false;
			chengeInstr();

		}
		if (isFeverDraw) {
			animeFever.animetionDraw(_gl);
			if (animeFever.endflg) {
				isFeverDraw = false;
				animeFever.endflg=false;
			}

		} else {
			animeInstr.animetionDraw(_gl);

			if (animeInstr.endflg) {
				animeInstr.endflg=false;
				if (isFever) {
					isFever = false;
					isFeverDraw = true;
				}
			}
		}

		// effect and effectFont are reset and advanced together, so their counters match; only
		// effect's endflg is checked, and both flags are cleared.
		if (isEffetDraw) {
			effect.animetionDraw(_gl);
			effectFont.animetionDraw(_gl);
			if (effect.endflg) {
				isEffetDraw = false;
				effect.endflg=false;
				effectFont.endflg = false;

			}
		}
	}
	/**
	 * Advances the same animation drawInst is showing, plus the effect pair while it is visible,
	 * so counters stay in step with what is drawn.
	 */
	public void addDraeInst(){
		if (isFeverDraw) {
			animeFever.addCounter();

		} else {
			animeInstr.addCounter();
		}


		if (isEffetDraw) {
			effect.addCounter();
			effectFont.addCounter();
		}
	}

	/**
	 * A sprite of one or more frames, each its own GL texture; counter picks the frame, and endflg
	 * stays set after the last frame until a caller clears it.
	 */
	private class MySprite {
		public ANIMATION type;
		public int[] textureNo;
		public int h, w, counter = 0, x, y;
		public float scale;
		public boolean endflg=false;



		/**
		 * The copy refers to the same GL texture names; position, counter and endflg start at
		 * their defaults.
		 */
		public MySprite(MySprite copy) {
			int i;
			this.textureNo = new int[copy.textureNo.length];
			for (i = 0; i < this.textureNo.length; i++) {
				this.textureNo[i] = copy.textureNo[i];
			}
			this.h = copy.h;
			this.w = copy.w;

			this.scale = copy.scale;

		}

		/**
		 * Loads one drawable by name from packegeName; the bitmap is recycled after texImage2D has
		 * uploaded it.
		 */
		public MySprite(GL10 _gl, Resources res, String name) {
			textureNo = new int[1];
			int[] tmp;
			Bitmap bitmap;
			bitmap = BitmapFactory.decodeResource(res,
					res.getIdentifier(name, "drawable", packegeName));

			tmp = new int[1];
			gl.glGenTextures(1, tmp, 0);
			this.textureNo[0] = tmp[0];

			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureNo[0]);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);

			this.h = bitmap.getHeight();
			this.w = bitmap.getWidth();

			bitmap.recycle();

		}

		/**
		 * Loads max+1 frames named name plus a two-digit index, e.g. max 29 gives suffixes 00 to
		 * 29; h and w end up as the last frame's size.
		 */
		public MySprite(GL10 _gl, Resources res, String name, int max) {
			textureNo = new int[max + 1];
			int i;
			int[] tmp;
			Bitmap bitmap;

			for (i = 0; i < max + 1; i++) {
				bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(
						name + String.format("%1$02d", i), "drawable",
						packegeName));

				tmp = new int[1];
				gl.glGenTextures(1, tmp, 0);
				this.textureNo[i] = tmp[0];

				gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureNo[i]);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_REPEAT);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_REPEAT);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

				this.h = bitmap.getHeight();
				this.w = bitmap.getWidth();

				bitmap.recycle();
			}

		}

		/**
		 * Makes the drawn height equal the given screen size; setScaleW does the same for width.
		 */
		public void setScale(int screen) {
			scale = (float) screen / h;
		}
		public void setScaleW(int screen) {
			scale = (float) screen / w;
		}
		/**
		 * With 30 frames, moving 28→29 sets endflg and 29 wraps to 0; with a single frame counter
		 * stays 0 and every call sets endflg.
		 */
		public void addCounter() {
			this.counter++;
			this.counter%=textureNo.length;
			if(counter ==textureNo.length-1)
			endflg = true;
		}

		/**
		 * Additive blend. The crop rect starting at row h with height -h flips the bitmap
		 * vertically, and the tint is reset to white afterwards so later draws are not tinted.
		 */
		public void MySpriteDraw(GL10 _gl) {
			gl.glDisable(GL10.GL_DEPTH_TEST);


			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNo[this.counter]);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);

			int[] rect = { 0, this.h, this.w, -this.h };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
			gl.glColor4f(0, 0.6509804f,0.88235295f, 1.0f);

			((GL11Ext) gl).glDrawTexfOES(this.x, this.y, 0,
					(this.w * scale), this.h * this.scale);
			gl.glEnable(GL10.GL_DEPTH_TEST);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);




		}

		/**
		 * The frame is weighted by destination alpha; the colour is not reset, so this uses
		 * whatever colour is current.
		 */
		public void animetionDraw(GL10 _gl) {
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNo[this.counter]);




			int[] rect = { 0, this.h, this.w, -this.h };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
			((GL11Ext) gl).glDrawTexfOES(this.x, this.y, 0,
					(this.w * this.scale), this.h * this.scale);
			gl.glEnable(GL10.GL_DEPTH_TEST);


		}
		/**
		 * Standard source-alpha blending, used for the ready and start overlays.
		 */
		public void animetionDrawSR(GL10 _gl) {
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNo[this.counter]);




			int[] rect = { 0, this.h, this.w, -this.h };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
			((GL11Ext) gl).glDrawTexfOES(this.x, this.y, 0,
					(this.w * this.scale), this.h * this.scale);
			gl.glEnable(GL10.GL_DEPTH_TEST);


		}

		/**
		 * Frees every frame texture; a copied sprite holds the same names.
		 */
		public void DeleteTexture(GL10 _gl) {
			gl.glDeleteTextures(textureNo.length, textureNo, 0);
		}

	}

	/**
	 * A single-texture sprite for the outline and the region overlays, with edge clamping instead
	 * of repeat.
	 */
	private class DentureSprite {
		public int texture, h, w, labelType, counter = 0;
		public float x, y, scale;

		public DentureSprite(GL10 _gl, Resources res, String name) {
			L.d("hoshi");
			Bitmap bitmap;
			bitmap = BitmapFactory.decodeResource(res,
					res.getIdentifier(name, "drawable", packegeName));

			int[] tmp = new int[1];
			gl.glGenTextures(1, tmp, 0);
			this.texture = tmp[0];

			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);

			this.h = bitmap.getHeight();
			this.w = bitmap.getWidth();

			bitmap.recycle();

		}

		/**
		 * The outline is drawn with saturate blending at the current colour.
		 */
		public void SpriteDraw(GL10 _gl) {
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
			int[] rect = { 0, this.h, this.w, -this.h };
			gl.glBlendFunc(GL10.GL_SRC_ALPHA_SATURATE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
			((GL11Ext) gl).glDrawTexfOES(this.x, this.y, 0, this.w * this.scale,
					this.h * this.scale);

			gl.glEnable(GL10.GL_DEPTH_TEST);

		}

		public void SpriteDrawFed(GL10 _gl) {
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
			int[] rect = { 0, this.h, this.w, -this.h };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

			// alpha pulses between 0 and 1 over a 40-frame cycle
			float alpha = 0.5f * (float) ((Math.cos((allCounter + 20)
					* Math.PI / 20) + 1));
			counter++;

			// At allCounter 0 alpha is 0.5*(cos π+1)=0, and at 20 it reaches 1; every highlighted
			// region reads the same allCounter, so they pulse in sync.
			gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
			((GL11Ext) gl).glDrawTexfOES(this.x, this.y, 0, this.w * this.scale,
					this.h * this.scale);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			gl.glEnable(GL10.GL_DEPTH_TEST);

		}

		/**
		 * Scales to 80% of the screen height; setScaleBar gives half the screen width.
		 */
		public void setScale(int screen) {
			scale = (float) screen / h;
			scale *= 0.8;

		}

		public void setScaleBar(int screen) {
			scale = (float) screen / w;
			scale *= 0.5;

		}

		public void DeleteTexture(GL10 _gl) {
			gl.glDeleteTextures(1, new int[] { texture }, 0);
		}

	}

	enum ANIMATION {NORMAL, FEVER, OPENING, ADD,IN};
	/**
	 * draw moves through LOAD, READY, ING, START, DRAW, which is not the declaration order; END is
	 * only tested in chengeAttachment.
	 */
	enum SCENE {LOAD,READY,START,ING,DRAW,END};
}
