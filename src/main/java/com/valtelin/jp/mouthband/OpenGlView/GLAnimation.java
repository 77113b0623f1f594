/*
 * Runs an OpenGL ES 1.x sprite animation frame by frame on a stored GL10. setTexture must run
 * first, with that context current, because it loads every bitmap into textures and places sprites
 * relative to the screen size. After that, draw is called once per frame and moves through the
 * scenes READY, ING, START and DRAW, and SongFinish or the frame limit sets END. During DRAW it
 * swaps instrument sprite variants through flags set by addLayer, deleteLayer and finished loops,
 * shows timed area highlights, notifies the attachment, and draws a gauge driven by values that
 * chengeAttachment copies in. The frame counter allCounter is shared by all of this, and
 * allSpriteRemove frees the textures at the end.
 */
package com.valtelin.jp.mouthband.OpenGlView;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachmentLogger;
import com.valtelin.jp.mouthband.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.lorratra.gummusic.GMConstants;
import jp.lorratra.gummusic.GUMMusic;

public class GLAnimation {

    /**
     * Stages that draw steps through; LOAD is held only while setTexture runs, and END stops
     * everything except the instrument drawing.
     */
    enum SCENE {
        LOAD,
        READY,
        START,
        ING,
        DRAW,
        END
    }

    /**
     * Tags a MySprite so drawInstrument knows which request flag to clear when that sprite's loop
     * ends; only ADD, FEVER and OPENING are acted on there.
     */
    enum ANIMATION {
        NORMAL,
        FEVER,
        OPENING,
        ADD,
        IN
    }

    GL10 gl;
    Resources res;
    String packegeName;
    int width, height;

	GPAttachment attachment;
    GPAttachmentLogger logger;

    int allCounter = 0;

    /**
     * Volatile, so a write on one thread, such as SongFinish, is seen by the next read in draw on
     * another.
     */
    volatile SCENE scene;

    /**
     * Frame pacing: draw advances animations only every 80/deley calls; a value of 0 stops
     * advancing altogether.
     */
    int deley = 6;
    /**
     * Equals 1.1 minus brushingQuality/100; it narrows the gauge and, below 0.2, enables the
     * yellow flash.
     */
    float quality = 0;
    /**
     * Copied from brushingCycleFloat; the gauge cursor's phase grows by speed/50 each frame.
     */
    float speed = 0;

    /**
     * Sprite currently drawn for each instrument; it is reassigned to one of the variants below
     * only when its loop has ended.
     */
    MySprite animeDrum;
    MySprite animeGuitar;
    MySprite animeviolin;

    MySprite normalGuitar;
    MySprite inGuitar;
    MySprite feverGuitar;
    MySprite addGuitar;
    MySprite effect1;

    MySprite normalViolin;
    MySprite feverViolin;
    MySprite effect3;

    MySprite normalDrum;
    MySprite feverDrum;
    MySprite effect2;

    MySprite animeStart;
    MySprite animeReady;

    boolean isLimage;

    DentureSprite [] dentures;
    DentureSprite [] denturesLabel;
    DentureSprite baseSprite;
    DentureSprite gaugeBase;
    DentureSprite shadowSprite;
    DentureSprite yellowSprite;
    GaugeSprite barSptite;

    /**
     * Request flags read when the current loop ends; they decide which variant plays next and
     * whether an effect overlay runs.
     */
    boolean isInGuitar;
    boolean isAddGuitar;
    boolean isFeverGuitar;
    boolean isFeverViolin;
    boolean isFeverDrum;
    boolean isAnimeEndGuitar;
    boolean isAnimeDrawInstrument;
    boolean isAddViolin;
    boolean isAddDrum;
    boolean isEffect1;
    boolean isEffect2;
    boolean isEffect3;

    /**
     * Indexed by highlight number i modulo 16: the area sprite (0–5) and the label sprite (0–2) to
     * show.
     */
    int [] brushingAreaType;
    int [] brushingAreaLabelType;
    /**
     * Frame numbers, before the 152-frame offset in draw, at which each of the 22 highlight
     * windows opens.
     */
    int [] startDentureTime;
    public void setLogger(GPAttachmentLogger _logger) {
        this.logger = _logger;
    }
	public void setAttachment(GPAttachment _attachment) {
		this.attachment = _attachment;
	}



    /**
     * Needs the GL context of _gl to be current, because every sprite constructor uploads textures
     * through it; the scene is LOAD until all sprites are placed.
     */
    public void setTexture(GL10 _gl, Resources _res, String _packegename, int _width, int _height) {


        // Start time, used only for the load-duration log line at the end.
        long start = System.currentTimeMillis();

        scene = SCENE.LOAD;

        this.gl =_gl;
        this.res = _res;
        this.packegeName = _packegename;
        this.width = _width;
        this.height = _height;



        // Passing 29 loads 30 frames (00 to 29). setScale makes the drawn height equal the screen
        // height, and the next line shrinks it to 80%.
        normalGuitar = new MySprite(gl, res, res.getString(R.string.play_anime_normal_guitar), 29);
        normalGuitar.setScale(_height);
        normalGuitar.scale *= 0.8;
        normalGuitar.y = (int) (height*0.2);
        // Centres the scaled guitar horizontally; for example, width 1080, w 500 and scale 1.2
        // give 540 − 300 = 240.
        int guiX = _width/2 - (int)(normalGuitar.w*normalGuitar.scale/2);
		normalGuitar.x = guiX;
        normalGuitar.type = ANIMATION.NORMAL;

        // The intro, fever and add variants reuse the normal scale and shift by fixed source-pixel
        // offsets times that scale, so they line up with the normal guitar.
        inGuitar = new MySprite(gl, res, res.getString(R.string.play_anime_in_guitar), 44);
        inGuitar.scale = normalGuitar.scale;
        inGuitar.y = normalGuitar.y + (int)(10*normalGuitar.scale);
        inGuitar.x = guiX +  (int)(15*normalGuitar.scale);
        inGuitar.type = ANIMATION.OPENING;

        feverGuitar = new MySprite(gl, res, res.getString(R.string.play_anime_fever_guitar), 44);
        feverGuitar.scale = normalGuitar.scale;
        feverGuitar.y = normalGuitar.y;
        feverGuitar.x = guiX +  (int)(40*feverGuitar.scale);
        feverGuitar.type = ANIMATION.FEVER;

        addGuitar = new MySprite(gl, res, res.getString(R.string.play_anime_add_guitar), 44);
        addGuitar.scale = normalGuitar.scale;
        addGuitar.y = normalGuitar.y - (int)(30*addGuitar.scale);
        addGuitar.x = guiX -  (int)(20*addGuitar.scale);
        addGuitar.type = ANIMATION.ADD;

        // The effect overlays are scaled to full screen height with their bottom at y = 0,
        // horizontally aligned with their instrument.
        effect1 = new MySprite(gl, res, res.getString(R.string.play_anime_effect), 29);
        effect1.setScale(_height);
        effect1.y = 0;
        effect1.x = guiX;

        normalViolin = new MySprite(gl, res, res.getString(R.string.play_anime_normal_violin), 44);
        normalViolin.setScale(_height);
        normalViolin.scale *= 0.5;
        // Centres vertically, then the next line lifts it by 40 scaled pixels; glDrawTexfOES uses
        // window coordinates, so a larger y is higher on screen.
        normalViolin.y = (int)((_height-normalViolin.h*normalViolin.scale)/2);
        normalViolin.y += (int)(40*normalViolin.scale);
        int violinX = 20;
		normalViolin.x = (int)(violinX*normalViolin.scale);
        normalViolin.type = ANIMATION.NORMAL;

        feverViolin = new MySprite(gl, res, res.getString(R.string.play_anime_fever_violin), 44);
        feverViolin.scale = normalViolin.scale;
        feverViolin.y = normalViolin.y;
        // Subtracts the same scaled offset that set normalViolin.x, so the fever violin sits at or
        // near x = 0; for example, scale 0.4 gives 8 − 8 = 0.
        feverViolin.x = normalViolin.x - (int)(violinX*normalViolin.scale);
        feverViolin.type = ANIMATION.FEVER;

		effect3 = new MySprite(gl, res, res.getString(R.string.play_anime_effect), 29);
        effect3.setScale(_height);
        effect3.y = 0;
        effect3.x = violinX;

        normalDrum = new MySprite(gl, res, res.getString(R.string.play_anime_normal_drum), 44);
        normalDrum.setScale(_height);
        normalDrum.scale *= 0.6;
		// Right-aligns the drum: the screen width minus its scaled width.
		int drumX = _width-(int)(normalDrum.w*normalDrum.scale);
        normalDrum.y = (int)((_height-normalDrum.h*normalDrum.scale)/2);
        normalDrum.y += (int)(40*normalDrum.scale);
        normalDrum.x = drumX;
        normalDrum.type = ANIMATION.NORMAL;

        feverDrum = new MySprite(gl, res, res.getString(R.string.play_anime_fever_drum), 44);
        feverDrum.scale = normalDrum.scale;
        feverDrum.y = normalDrum.y + (int)(10*normalDrum.scale);
        feverDrum.x = normalDrum.x - (int)(10*normalDrum.scale);
        feverDrum.type = ANIMATION.FEVER;

        effect2 = new MySprite(gl, res, res.getString(R.string.play_anime_effect), 29);
        effect2.setScale(_height);
        effect2.y = 0;
        effect2.x = drumX;

        animeStart = new MySprite(gl, res, res.getString(R.string.play_anime_start), 29);
        // setScaleW fits the sprite to the screen width; it is then halved and centred on both
        // axes.
        animeStart.setScaleW(_width);
        animeStart.scale *= 0.5;
        animeStart.y = (int) ((_height-animeStart.h*animeStart.scale)/2);
        animeStart.x = (int) ((_width-animeStart.w*animeStart.scale)/2);

        animeReady = new MySprite(gl, res, res.getString(R.string.play_anime_ready), 29);
        animeReady.setScaleW(_width);
        animeReady.scale *= 0.5;
        animeReady.y = (int) ((_height-animeReady.h*animeReady.scale)/2);
        animeReady.x = (int) ((_width-animeReady.w*animeReady.scale)/2);


        // DentureSprite.setScale already applies 0.8, so the extra 0.9 gives a base 72% of the
        // screen height, centred and lifted by the shared 40-pixel offset.
        baseSprite = new DentureSprite(gl, res, res.getString(R.string.play_denture_base));
        baseSprite.setScale(_height);
        baseSprite.scale *= 0.9;
        baseSprite.x = (_width-(int)(baseSprite.w*baseSprite.scale))/2;
        baseSprite.y = (_height-(int)(baseSprite.h*baseSprite.scale))/2;
        baseSprite.y += (int)(40*baseSprite.scale);
        // Order fixes the area indices 0–5 used by brushingAreaType and brushingAreaPoint.
        int [] denturesName = {
                R.string.play_denture_ur,
                R.string.play_denture_uf,
                R.string.play_denture_ul,
				R.string.play_denture_dl,
				R.string.play_denture_df,
				R.string.play_denture_dr,
        };

        int [] denturesLabelName = {
                R.string.play_denture_outside,
                R.string.play_denture_middle,
                R.string.play_denture_inside
        };
        // Both arrays have 16 entries, so highlights 16–21 reuse entries 0–5; for example, i = 17
        // gives area 0 with label 1.
        brushingAreaType = new int[]{0,0,0, 1,1, 2,2,2, 3,3,3, 4,4, 5,5,5};
        brushingAreaLabelType = new int[]{0,1,2, 0,2, 0,1,2, 0,1,2, 0,2, 0,1,2};
        // Offsets of each area sprite from the centre, as fractions of the scaled base width and
        // height; positive x is right and positive y is up.
        float [][] brushingAreaPoint = new float[][]{
                {0.35857436f,0.21295327f},
                {0f,0.4362056f},
                {-0.35857436f,0.21295327f},
                {-0.35857436f,-0.21295327f},
                {0f,-0.4352056f},
                {0.35857436f,-0.21295327f},
        };

        dentures = new DentureSprite[6];
        for (int i=0; i<6; i++) {
            dentures[i] = new DentureSprite(gl, res, res.getString(denturesName[i]));
            dentures[i].scale= baseSprite.scale;
            dentures[i].x = (_width-(int)(dentures[i].w*dentures[i].scale))/2;
            // For example, base w 1000 and scale 0.5 shift area 0 by about 0.3586 × 0.5 × 1000 ≈
            // 179 pixels right of centre.
            dentures[i].x += brushingAreaPoint[i][0]*dentures[i].scale*baseSprite.w;
			dentures[i].y = (_height-(int)(dentures[i].h*dentures[i].scale))/2;
			dentures[i].y += brushingAreaPoint[i][1]*dentures[i].scale*baseSprite.h;
            dentures[i].y += (int)(40*baseSprite.scale);
        }

        // Labels are centred on the base with the same 40-pixel lift and are chosen per highlight
        // by brushingAreaLabelType.
        denturesLabel = new DentureSprite[3];
        for (int i=0; i<3; i++) {
            denturesLabel[i] = new DentureSprite(gl, res, res.getString(denturesLabelName[i]));
            denturesLabel[i].scale= baseSprite.scale;
            denturesLabel[i].x = (_width-(int)(denturesLabel[i].w*denturesLabel[i].scale))/2;
            denturesLabel[i].y = (_height-(int)(denturesLabel[i].h*denturesLabel[i].scale))/2;
            denturesLabel[i].y += (int)(40*baseSprite.scale);
        }

        gaugeBase = new DentureSprite(gl, res, res.getString(R.string.play_bar_base));
        // setScaleBar makes the gauge half the screen width; its y is width/12 in integer
        // division, for example 1080 → 90.
        gaugeBase.setScaleBar(_width);
        gaugeBase.x = (_width-gaugeBase.w*gaugeBase.scale)/2.0f;
        gaugeBase.y = _width/12;

        shadowSprite = new DentureSprite(gl, res, res.getString(R.string.play_bar_shadow));
        shadowSprite.setScaleBar(_width);
        shadowSprite.x = (_width-shadowSprite.w*shadowSprite.scale)/2.0f;
        // Half the scaled height difference, so the taller shadow is centred vertically on the
        // gauge base.
        float offset = shadowSprite.h-gaugeBase.h;
        offset = offset*gaugeBase.scale/2;
        shadowSprite.y = gaugeBase.y-offset;

        // Loaded by a literal resource name instead of a string resource; the yellow flash shares
        // the shadow's position.
        yellowSprite = new DentureSprite(gl, res, "play_bar_scorebarshadowyellow");
        yellowSprite.setScaleBar(_width);
        yellowSprite.x = shadowSprite.x;
        yellowSprite.y = shadowSprite.y;

		barSptite = new GaugeSprite(gl, res, res.getString(R.string.play_bar_cursor));
        barSptite.scale = gaugeBase.scale;
        // Not a position: MoveDraw uses this x as the amplitude of the cursor's sine sway, one
        // tenth of the gauge's left margin.
        barSptite.x = gaugeBase.x/10;
        offset = (barSptite.h-gaugeBase.h)/2;
        barSptite.y = gaugeBase.y-offset;

        isInGuitar = false;
        isAddGuitar = false;
        isFeverGuitar = false;
        isFeverViolin = false;
        isFeverDrum = false;
        isEffect1 = false;
        isEffect2 = false;
        isEffect3 = false;
        isAddViolin = false;
        isAddDrum = false;

        isAnimeEndGuitar = true;
        // The intro guitar is current at first because the ING scene plays it; drawInstrument
        // swaps it out when DRAW begins.
        animeGuitar = inGuitar;
        animeviolin = normalViolin;
        animeDrum = normalDrum;
        isAnimeDrawInstrument = false;

        allCounter = 0;
        // 80/40 = 2, so the READY, ING and START animations advance every second frame; quality
        // 1.1 makes the gauge's trim width 0, so it starts full width.
        deley = 40;
        quality = 1.1f;
        speed = 0;
        colorChengeCounter = 0;
        colorRoopCounter =0;

        // Consecutive entries are 480 to 840 frames apart, so each 180-frame window closes before
        // the next opens.
        startDentureTime = new int[22];
        startDentureTime[0] = 152;
        startDentureTime[1] = 872;
        startDentureTime[2] = 1472;
        startDentureTime[3] = 2312;
        startDentureTime[4] = 2792;
        startDentureTime[5] = 3392;

        startDentureTime[6] = 4112;
        startDentureTime[7] = 4712;
        startDentureTime[8] = 5552;
        startDentureTime[9] = 6272;
        startDentureTime[10] = 6872;
        startDentureTime[11] = 7712;

        startDentureTime[12] = 8192;
        startDentureTime[13] = 8792;
        startDentureTime[14] = 9512;
        startDentureTime[15] = 10112;
        startDentureTime[16] = 10952;
        startDentureTime[17] = 11672;

        startDentureTime[18] = 12272;
        startDentureTime[19] = 13112;
        startDentureTime[20] = 13592;
        startDentureTime[21] = 14192;

        openingColor = false;
        violinColor = false;
        drumColor = false;
        feverColor = false;

        // READY lets draw start the ready animation on the next frame.
        scene = SCENE.READY;

        L.d("time:"+(System.currentTimeMillis()-start)+"ms");
    }

	/**
	 * Returns false only in END. In DRAW it copies the values; for example, brushingQuality 60
	 * gives quality 0.5 and deley 60, so animations advance every frame. Other scenes ignore the
	 * input and return true.
	 */
	public boolean chengeAttachment(GPAttachment attachment) {

        if(scene == SCENE.END) {
            return false;
        }
        else if(scene == SCENE.DRAW) {

            quality = 1.1f-(attachment.brushingQuality/100f);
            speed = attachment.brushingCycleFloat;
            deley = attachment.brushingQuality;

            // The song update and the logger append happen only while GUMMusic reports playing, so
            // input before the song starts is not forwarded.
            if(GUMMusic.getInstance().isPlaying()) {
                GUMMusic.getInstance().updateSong(attachment.brushingCycleFloat,GMConstants.GMMouthPosition.valueOf(attachment.evalResult.ordinal()));
                logger.appendLogging();
            }
            return true;
        }

        return true;
	}

    /**
     * Only sets requests. The first call (no drum yet) queues the add guitar, whose finished loop
     * then adds the drum. Once the drum is added, the next call does the same for the violin.
     * After both are added, a call requests fever on all three instruments.
     */
    public void addLayer() {

        if (!isAddDrum) {
            isAddGuitar = true;
        }
        else {
            if(!isAddViolin) {
                isAddGuitar = true;
            }
            else {
                isFeverGuitar = true;
                isFeverViolin = true;
                isFeverDrum = true;
            }
        }
    }

    /**
     * Removes one layer per call, violin before drum; drawViolin and drawDrum stop drawing at once
     * because they check these flags.
     */
    public void deleteLayer() {
        if (isAddViolin) {
            isAddViolin = false;
        }
        else if (isAddDrum) {
            isAddDrum = false;
        }
    }

    public void SongFinish() {
        scene = SCENE.END;
    }

    /**
     * Call once per frame on the GL thread. The scene switch draws the current stage, then the
     * highlights, gauge and background fade run, and finally animation frames advance according to
     * deley.
     */
    public void draw(GL10 _gl) {

        // frame offset added to every entry of startDentureTime
        int timeDelay = 152;

        // Incremented before any check, so the first frame is 1.
        allCounter++;

        // After 24×30×20 = 14400 frames, END is forced and the song is stopped if it is playing.
        if (allCounter > 24*30*20) {

            scene = SCENE.END;

            if (GUMMusic.getInstance().isPlaying()) {
                GUMMusic.getInstance().stopSong();
            }

        }


        switch (scene) {
            case READY:

                // When the ready loop ends, this frame already draws the first intro-guitar frame
                // so nothing blanks, and the ready textures are freed because READY is never
                // entered again.
                if (animeReady.endflg) {
                    scene = SCENE.ING;
                    inGuitar.MySpriteDraw(gl);
                    animeReady.DeleteTexture(gl);
                    L.d("delete ready");
                }
                else {
                    animeReady.MySpriteDraw(gl);
                }

                break;

            case ING:

                // Pins the intro guitar on its last frame; START never advances inGuitar, so it
                // stays still under the start animation.
                if (inGuitar.endflg) {
                    scene = SCENE.START;
                    inGuitar.counter = inGuitar.textureNo.length-1;
                    inGuitar.MySpriteDraw(gl);
                    animeStart.MySpriteDraw(gl);
                }
                else {
                    inGuitar.MySpriteDraw(gl);
                }

                break;

            case START:

                // The end of the start animation begins the song and logging. deley = 1 means
                // 80/1, one animation step per 80 frames, until chengeAttachment supplies a value.
                if (animeStart.endflg) {
                    L.d("start end");

                    GUMMusic.getInstance().playSong();
                    L.d("song start");

                    logger.startLogging();
                    L.d("log start");

                    isAnimeDrawInstrument = true;
                    scene = SCENE.DRAW;

                    deley = 1;

                    drawInstrument(gl);

                }
                else {
                    inGuitar.MySpriteDraw(gl);
                    animeStart.MySpriteDraw(gl);
                }

                break;

            case DRAW:

                drawInstrument(gl);
                break;

            // Returns before the highlights, gauge, background and frame advance, so instruments
            // stay on their current frames.
            case END:
                drawInstrument(gl);
                return;
        }

        // At frame 152 + 152 = 304 the intro guitar and start textures are freed; by then DRAW has
        // switched animeGuitar away from inGuitar.
        if (allCounter == startDentureTime[0]+timeDelay) {
            inGuitar.DeleteTexture(gl);
            animeStart.DeleteTexture(gl);
        }

        if (allCounter == 10) {
            openingColor = true;
        }

        for (int i=0; i<startDentureTime.length; i++){

            // Both bounds are exclusive, so window i shows for 179 frames; for i = 0 that is
            // frames 305 to 483.
            if (allCounter > startDentureTime[i]+timeDelay && allCounter < startDentureTime[i]+180+timeDelay) {
                baseSprite.SpriteDraw(gl);
                dentures[brushingAreaType[i%brushingAreaType.length]].SpriteDrawFed(gl);
                denturesLabel[brushingAreaLabelType[i%brushingAreaLabelType.length]].SpriteDraw(gl);
            }

        }

        // Only indices 0, 3, 5, 8, 11, 13, 16, 19 and 21 notify the attachment: exactly where
        // brushingAreaType (modulo 16) moves to a new area. Each call comes one frame before that
        // window starts drawing.
        if (allCounter == startDentureTime[0]+timeDelay) {
            attachment.startBrushingAtUpperRight();
        } else if (allCounter == startDentureTime[3]+timeDelay) {
            attachment.startBrushingAtUpperFront();
        } else if (allCounter == startDentureTime[5]+timeDelay) {
            attachment.startBrushingAtUpperLeft();
        } else if (allCounter == startDentureTime[8]+timeDelay) {
            attachment.startBrushingAtLowerLeft();
        } else if (allCounter == startDentureTime[11]+timeDelay) {
            attachment.startBrushingAtLowerFront();
        } else if (allCounter == startDentureTime[13]+timeDelay) {
            attachment.startBrushingAtLowerRight();
        } else if (allCounter == startDentureTime[16]+timeDelay) {
            attachment.startBrushingAtUpperRight();
        } else if (allCounter == startDentureTime[19]+timeDelay) {
            attachment.startBrushingAtUpperFront();
        } else if (allCounter == startDentureTime[21]+timeDelay) {
            attachment.startBrushingAtUpperLeft();
        }

        gaugeBase.x = (width-gaugeBase.w*gaugeBase.scale*quality)/2.0f;
        // Draw order puts the shadow at the back, then the yellow flash, the trimmed gauge and the
        // swaying cursor on top.
        shadowSprite.BarSpriteDraw(gl);
        yellowSprite.BarSpriteDraw(gl, quality);
        gaugeBase.BarSpriteDrawMove(gl, quality);
		barSptite.MoveDraw(gl, speed);

        // At most one fade runs per frame, chosen in this priority; backGroundChengeColor clears
        // all four flags when it finishes.
        if (openingColor) {
            backGroundChengeColor(gl, 3, 400);
        }
        else if (violinColor) {
            backGroundChengeColor(gl, 2, 500);
        }
        else if (drumColor) {
            backGroundChengeColor(gl, 2, 500);
        }
        else if (feverColor) {
            backGroundChengeColor(gl, 2, 500);
        }


        int tmpdelay;

        // Integer division: deley 40 → 2, 1 → 80, 60 → 1, and 100 → 0, which is clamped to 1. The
        // deley ≠ 0 check avoids dividing by zero.
        if (deley != 0) {

            tmpdelay = 80/deley;
            if (tmpdelay<1) {
                tmpdelay = 1;
            }

            if (allCounter%tmpdelay==0) {

            // In DRAW, violin and drum counters advance even while those layers are not drawn.
            switch (scene) {

                case READY:
                    animeReady.addCounter();
                    break;

                case ING:
                    inGuitar.addCounter();
                    break;

                case START:
                    animeStart.addCounter();
                    break;

                case DRAW:
                    animeGuitar.addCounter();
                    animeDrum.addCounter();
                    animeviolin.addCounter();
                    if (isEffect1) {
                        effect1.addCounter();
                    }
                    if (isEffect2) {
                        effect2.addCounter();
                    }
                    if (isEffect3) {
                        effect3.addCounter();
                    }
                    break;
            }

            }

        }

    }

    /**
     * Clears the request flag of any loop that just ended before drawViolin, drawDrum and
     * drawGuitar pick new sprites, so a finished add or fever loop is not chosen again. The
     * instruments are drawn first and the effects last, on top.
     */
    private void drawInstrument(GL10 _gl) {

        if (animeGuitar.endflg) {
            switch (animeGuitar.type) {
                case ADD:
                    // A finished add loop adds the drum first, then the violin, and starts that
                    // layer's background fade.
                    isAddGuitar = false;

                    if (!isAddDrum) {
                        drumColor = true;
                        isAddDrum = true;
                    }
                    else if (!isAddViolin) {
                        violinColor = true;
                        isAddViolin = true;
                    }

                    break;
                case FEVER:
                    isFeverGuitar = false;
                    break;
                case OPENING:
                    isInGuitar = false;
                    break;
            }

        }

        if (isAddViolin) {
            if (animeviolin.endflg) {
                switch (animeviolin.type) {
                    case FEVER:
                        isFeverViolin = false;
                        break;
                }

            }
        }

        if (isAddDrum) {
            if (animeDrum.endflg) {
                switch (animeDrum.type) {
                    case FEVER:
                        isFeverDrum = false;
                        break;
                }

            }
        }

        // Resets endflg so the overlay's next trigger is not taken as already finished; its
        // counter has already wrapped to 0.
        if (isEffect1) {
            if (effect1.endflg) {
                isEffect1 = false;
                effect1.endflg = false;
            }
        }

        if (isEffect2) {
            if (effect2.endflg) {
                isEffect2 = false;
                effect2.endflg = false;
            }
        }

        if (isEffect3) {
            if (effect3.endflg) {
                isEffect3 = false;
                effect3.endflg = false;
            }
        }

        drawViolin(_gl);
        drawDrum(_gl);
        drawGuitar(_gl);
        drawEffect(_gl);
    }

    /**
     * On loop end, picks the next variant by priority (intro, add, fever, normal) and clears
     * endflg so the new one runs a full loop; add and fever also turn on effect1.
     */
    private void drawGuitar(GL10 _gl) {
        if (animeGuitar.endflg) {
            if (isInGuitar) {
                animeGuitar = inGuitar;
            }
            else if (isAddGuitar) {
                animeGuitar = addGuitar;
                isEffect1 = true;
            }
            else if (isFeverGuitar) {
                animeGuitar = feverGuitar;
                isEffect1 = true;
            }
            else {
                animeGuitar = normalGuitar;
            }

            animeGuitar.endflg = false;
        }


        animeGuitar.MySpriteDraw(gl);
    }

    /**
     * Only drawn once the violin layer is added; a finished loop switches to fever (with effect3)
     * or back to normal.
     */
    private void drawViolin(GL10 _gl) {

        if (isAddViolin) {
            if (animeviolin.endflg) {
                if (isFeverViolin) {
                    animeviolin = feverViolin;
                    isEffect3 = true;
                }
                else {
                    animeviolin = normalViolin;
                }
                animeviolin.endflg = false;
            }

            animeviolin.MySpriteDraw(gl);
        }


    }

    /**
     * Same as the violin but for the drum layer, with effect2 accompanying fever.
     */
    private void drawDrum(GL10 _gl) {

        if (isAddDrum) {
            if (animeDrum.endflg) {
                if (isFeverDrum) {
                    animeDrum = feverDrum;
                    isEffect2 = true;
                }
                else {
                    animeDrum = normalDrum;
                }
                animeDrum.endflg = false;

            }

            animeDrum.MySpriteDraw(gl);
        }


    }

    /**
     * While effect2 is active it keeps setting feverColor; that fade runs only if no
     * higher-priority fade is active.
     */
    private void drawEffect(GL10 _gl) {
        if (isEffect2) {
            effect2.MySpriteDraw(gl);
            feverColor = true;
        }

        if (isEffect3) {
            effect3.MySpriteDraw(gl);
        }

        if (isEffect1) {
            effect1.MySpriteDraw(gl);
        }

    }

    /**
     * One-shot background fade requests; openingColor is set at frame 10, violinColor and
     * drumColor when an add loop finishes.
     */
    boolean openingColor;
    boolean violinColor;
    boolean drumColor;
    boolean feverColor;

    /**
     * Step within the current sweep and number of sweeps completed.
     */
    int colorChengeCounter = 0;
    int colorRoopCounter = 0;

    /**
     * RGB in 0–1: the two-argument-set constructor converts 0–255 values by dividing by 255, and
     * the pair constructor stores the difference after − before.
     */
    private class MyColor {
        float r;
        float g;
        float b;

        public MyColor() {
            r = 0;
            g = 0;
            b = 0;
        }

        public MyColor(float _r, float _g, float _b) {
            this.r = _r/255;
            this.g = _g/255;
            this.b = _b/255;

        }

        public MyColor(MyColor befor, MyColor after) {
            this.r = after.r-befor.r;
            this.g = after.g-befor.g;
            this.b = after.b-befor.b;
        }
    }

    /**
     * Fades the clear color from the active flag's base to a fixed target over dpms/17 steps and
     * repeats the sweep. For example, dpms 500 gives 29.41 steps, so the counter runs 0–30; with
     * roop 2 the sweep counter reaches 3 after three sweeps, and the flags are cleared.
     */
    private void backGroundChengeColor(GL10 _gl, final int roop, final int dpms) {

        MyColor to = new MyColor(0, 166, 225);
        MyColor bace = to;
        MyColor diff;

        if (openingColor) {
            bace = new MyColor(141, 172, 75);
            diff = new MyColor(bace, to);
        }
        else if (violinColor) {
            bace = new MyColor(65, 185, 96);
            diff = new MyColor(bace, to);
        }
        else if (drumColor) {
            bace = new MyColor(193, 60, 120);
            diff = new MyColor(bace, to);
        }
        else if (feverColor) {
            bace = new MyColor(203, 215, 58);
            diff = new MyColor(bace, to);
        }
        else {
            diff = new MyColor(bace, to);
        }

        // At step 30 of 29.41 the ratio is about 1.02, so the last frame of a sweep lands just
        // past the target color.
        gl.glClearColor(bace.r+(diff.r*colorChengeCounter/(dpms/17f)), bace.g+(diff.g*colorChengeCounter/(dpms/17f)), bace.b+(diff.b*colorChengeCounter/(dpms/17f)), 1.0f);

        if (colorChengeCounter > dpms/17f) {
            colorRoopCounter++;
            if (colorRoopCounter > roop) {
                openingColor = false;
                feverColor = false;
                drumColor = false;
                violinColor = false;
                colorRoopCounter = 0;
            }
            else {
                colorChengeCounter = 0;
            }
        }
        else {
            colorChengeCounter++;
        }

    }

    /**
     * Returns its argument unchanged; all three sprite constructors pass their names through it.
     */
    private String DrawName(String st) {
        return st;
    }

	/**
	 * Frame-by-frame sprite: one texture per frame, counter selects the frame, and endflg is set
	 * when the frames wrap.
	 */
	private class MySprite {
    	public int [] textureNo;
        public int x;
        public int y;
        public int w;
        public int h;
        public int counter = 0;
    	public float scale;
        public ANIMATION type;

        public boolean endflg = false;

    	public MySprite(GL10 _gl, Resources res, String st, int max) {


    		// Loads max+1 frames named st plus a two-digit index, for example st00 to st29 for max
    		// 29.
    		textureNo = new int[max+1];
	    	L.d("kobo");

	    	st = DrawName(st);

	    	for (int i=0; i<max+1; i++) {

	    		Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(st+String.format("%1$02d", i), "drawable", packegeName));
	    		int[] textures = new int[1];
	    		gl.glGenTextures(1, textures, 0);
	    		textureNo[i] = textures[0];
	    		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNo[i]);
	    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

	            // Frames use repeat wrapping; the single-image sprites below clamp to edge.
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); //拡大されたときの処理
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); //縮少されたときの処理

	            // Overwritten on each pass, so layout uses the last frame's size.
	            h = bitmap.getHeight();
	            w = bitmap.getWidth();

	            // The bitmap can be recycled because texImage2D has already copied its pixels into
	            // the GL texture.
	            bitmap.recycle();

	    	}

    	}

        /**
         * For example, screen 1080 and h 540 give scale 2.0.
         */
        public void setScale(int screen) {
            scale = ((float)screen/(float)h);
        }

        public void setScaleW(int screen) {
            scale = ((float)screen/(float)w);
        }

        /**
         * Sets endflg when the counter wraps from the last frame back to 0; for 30 frames, that is
         * the step from 29 to 0. The flag stays set until a caller clears it.
         */
        public void addCounter() {
            counter++;
            counter = counter%textureNo.length;
            if(counter == 0) {
                endflg = true;
            }
        }

    	/**
    	 * The crop rectangle starts at row h with height −h, flipping the bitmap vertically for
    	 * the window-coordinate draw; depth testing is off only while the sprite is drawn.
    	 */
    	public void MySpriteDraw(GL10 _gl) {
    		_gl.glDisable(GL10.GL_DEPTH_TEST);
    		_gl.glActiveTexture(GL10.GL_TEXTURE0);
    		_gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNo[counter]);

    		int[] rect = { 0, h, w, -h };
    		((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
             ((GL11Ext) _gl).glDrawTexfOES(x, y, 0,w*scale,h*scale);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
    	}

        /**
         * Frees every frame; the ids stay in textureNo, so drawing afterwards binds deleted names.
         */
        public void DeleteTexture(GL10 _gl) {
            _gl.glDeleteTextures(textureNo.length, textureNo, 0);
        }

    }

    
    /**
     * Single-texture sprite with float position; counter drives the pulsing alpha in the fading
     * draw variants.
     */
    private class DentureSprite {
    	int texture;
        float x;
        float y;
        int w;
        int h;
        int counter = 0;
        int labelType;
    	float scale;
    	public DentureSprite(GL10 _gl, Resources res, String st) {
	    	L.d("kobo");

	    	st = DrawName(st);
	    	
	            Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(st, "drawable", packegeName));
	            int[] textures = new int[1];
	            gl.glGenTextures(1, textures, 0);
	            texture = textures[0];
	    		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
	    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); //拡大されたときの処理
	            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); //縮少されたときの処理

	            h = bitmap.getHeight();
	            w = bitmap.getWidth();

	            bitmap.recycle();

    	}

    	public void SpriteDraw(GL10 _gl) {
    		_gl.glDisable(GL10.GL_DEPTH_TEST);
    		_gl.glActiveTexture(GL10.GL_TEXTURE0);
    		_gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

    		int[] rect = { 0, h, w, -h };
    		((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
             ((GL11Ext) _gl).glDrawTexfOES(x, y, 0,w*scale,h*scale);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
    	}

        public void SpriteDrawFed(GL10 _gl) {
            _gl.glDisable(GL10.GL_DEPTH_TEST);
            _gl.glActiveTexture(GL10.GL_TEXTURE0);
            _gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

            int[] rect = { 0, h, w, -h };
            ((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

            // Alpha follows a cosine with a 40-call period between 0.2 and 1.0; counter 0 gives
            // cos π = −1 → 0.2, and counter 20 gives 1.0.
            float alpha = (float)(Math.cos((counter+20)*Math.PI/20)+1)*1.0f*0.5f*0.8f+0.2f;
            counter++;
            _gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
            ((GL11Ext) _gl).glDrawTexfOES(x, y, 0,w*scale,h*scale);
            // Restores opaque white so later sprites are not drawn faded.
            _gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
        }

        public void BarSpriteDraw(GL10 _gl) {
            _gl.glDisable(GL10.GL_DEPTH_TEST);
            _gl.glActiveTexture(GL10.GL_TEXTURE0);
            _gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

            int[] rect = { 0, h, w, -h };
            ((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

            ((GL11Ext) _gl).glDrawTexfOES(x, y, 0, w * scale, h * scale);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
        }

        public void BarSpriteDraw(GL10 _gl, float quality) {
            _gl.glDisable(GL10.GL_DEPTH_TEST);
            _gl.glActiveTexture(GL10.GL_TEXTURE0);
            _gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

            int[] rect = { 0, h, w, -h };
            ((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

            // The counter grows only when the flash is drawn. After the first draw at counter 0,
            // it appears only while quality is below 0.2 (brushingQuality above 90), then pulses
            // from alpha 0 to 0.8 over 40 draws.
            if (quality < 0.2 || counter%40==0) {
                float alpha = (float) (Math.cos((counter + 20) * Math.PI / 20) + 1) * 1.0f * 0.5f * 0.8f;
                counter++;
                _gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
                ((GL11Ext) _gl).glDrawTexfOES(x, y, 0, w * scale, h * scale);
                _gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                _gl.glEnable(GL10.GL_DEPTH_TEST);
            }
        }

        public void BarSpriteDrawMove(GL10 _gl, float quality) {
            _gl.glDisable(GL10.GL_DEPTH_TEST);
            _gl.glActiveTexture(GL10.GL_TEXTURE0);
            _gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

            // Source pixels trimmed from each side. Quality 1.1 trims 0; with w 400 and quality
            // 0.5, qdw ≈ 109, so the crop keeps about 181 middle pixels. The draw is shifted right
            // by 109 × scale so it stays centred.
            float qdw = w*(1.1f-quality)/2.2f;

            int[] rect = { (int)qdw, h, (int)(w-qdw*2.0f), -h };
            float tmpx = (width - w * scale) / 2.0f+qdw*scale;
            ((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);

            ((GL11Ext) _gl).glDrawTexfOES(tmpx, y, 0, (w-2.0f*qdw) * scale, h * scale);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
        }



        /**
         * Drawn height becomes 80% of the screen height.
         */
        public void setScale(int screen) {
            scale = (float)screen/(float)h;
            scale *= 0.8;
        }

        /**
         * Drawn width becomes half the screen width.
         */
        public void setScaleBar(int screen) {
            scale = ((float)screen/(float)w);
            scale *= 0.5;
        }

        public void DeleteTexture(GL10 _gl) {
            _gl.glDeleteTextures(1, new int[]{this.texture}, 0);
        }

    }

    /**
     * Gauge cursor: a single texture whose drawn x sways sinusoidally with an accumulated phase.
     */
    private class GaugeSprite {
        int texture;
        float x;
        float y;
        int w;
        int h;
        float scale;


        public GaugeSprite(GL10 _gl, Resources res, String st) {
            L.d("kobo");

            st = DrawName(st);

            Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(st, "drawable", packegeName));
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            texture = textures[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); //拡大されたときの処理
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); //縮少されたときの処理

            h = bitmap.getHeight();
            w = bitmap.getWidth();

            bitmap.recycle();
        }

        public float counter = 0;

        public void MoveDraw(GL10 _gl, float speed) {
            _gl.glDisable(GL10.GL_DEPTH_TEST);
            _gl.glActiveTexture(GL10.GL_TEXTURE0);
            _gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

            int[] rect = { 0, h, w, -h };

            // For example, speed 2 adds 0.04 radians per frame, which is one full sway in about
            // 157 frames.
            counter += speed/50;

            // Centred with the unscaled bitmap width in integer division, plus x (the amplitude
            // set in setTexture) times the sine of the phase.
            float nowx = (float)((width-w)/2+x*Math.sin(counter));

            ((GL11) _gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
            ((GL11Ext) _gl).glDrawTexfOES(nowx, y, 0,w*scale,h*scale);

            _gl.glEnable(GL10.GL_DEPTH_TEST);
        }

        public void DeleteTexture(GL10 _gl) {
            _gl.glDeleteTextures(1, new int[]{this.texture}, 0);
        }
    }

    /**
     * Needs the same GL context current as setTexture. The intro guitar, start and ready sprites
     * are not listed because draw deletes them during the session.
     */
    public void allSpriteRemove() {

        normalGuitar.DeleteTexture(gl);
        normalViolin.DeleteTexture(gl);
        normalDrum.DeleteTexture(gl);

        addGuitar.DeleteTexture(gl);
        feverGuitar.DeleteTexture(gl);
        feverViolin.DeleteTexture(gl);
        feverDrum.DeleteTexture(gl);

        effect1.DeleteTexture(gl);
        effect2.DeleteTexture(gl);
        effect3.DeleteTexture(gl);

        animeGuitar.DeleteTexture(gl);
        animeviolin.DeleteTexture(gl);
        animeDrum.DeleteTexture(gl);

        baseSprite.DeleteTexture(gl);
        for (DentureSprite d:dentures) {
            d.DeleteTexture(gl);
        }
        for (DentureSprite d:denturesLabel) {
            d.DeleteTexture(gl);
        }
        gaugeBase.DeleteTexture(gl);
        shadowSprite.DeleteTexture(gl);
        yellowSprite.DeleteTexture(gl);
        barSptite.DeleteTexture(gl);

        L.w("sprite delete");

    }

}
