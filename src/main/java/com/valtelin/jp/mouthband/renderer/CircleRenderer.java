/*
 * Renders an animated set of rings and dots onto a TextureView's surface from its own thread, at
 * about 20 frames per second. When a surface arrives, the TextureView callbacks record its size,
 * rebuild the gradient paints, size the three models, and hand the SurfaceTexture to the waiting
 * thread under mLock. run then waits for that texture, and doAnimation wraps it in a Surface and
 * repaints the background and models each frame until drawing stops or the surface fails.
 * stopAnime clears mDraw to end both loops, while halt sets mDone, which ends the thread only
 * while it waits for a surface.
 */
package com.valtelin.jp.mouthband.renderer;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.valtelin.jp.gum.common.Utils.L;

public class CircleRenderer extends Thread implements TextureView.SurfaceTextureListener {

    static final long FPS = 20;
    /**
     * 1000 / 20 gives 50 ms between frame starts.
     */
    static final long FRAME_TIME = 1000 / FPS;

    private final Object mLock = new Object();        // guards mSurfaceTexture, mDone
    private SurfaceTexture mSurfaceTexture;
    private final Activity mActivity;
    private boolean mDone;

    private final int STROKE_WIDTH = 4;
    private final int mStrokeWidth;

    private int mWidth;        // from SurfaceTexture
    private int mHeight;

    private final CircleModel LargeLineModel;
    private final CircleModel SmallLineModel;
    private final DotModel DotModel;
    /**
     * Volatile so that a write from stopAnime on another thread is seen by the loops in run and
     * doAnimation, which read it without taking mLock.
     */
    private volatile boolean mDraw;

    public CircleRenderer(Activity activity) {
        super("TextureViewCanvas Renderer");
        // The models get their geometry only from init in the surface callbacks, which run before
        // the texture is handed over, so none is drawn unsized.
        LargeLineModel = new CircleModel(0.1f, 12);
        SmallLineModel = new CircleModel(0.08f, 12);
        DotModel = new DotModel(0.1f);

        mActivity = activity;
        float scale = mActivity.getResources().getDisplayMetrics().density;
        // Converts STROKE_WIDTH from dp to pixels and rounds it: at density 2.0, 4 × 2.0 + 0.5 =
        // 8.5, which truncates to 8.
        mStrokeWidth = (int) (STROKE_WIDTH * scale + 0.5f);

        mDraw = true;
        // Runs while mWidth and mHeight are still 0; both surface callbacks call it again once the
        // real size is known.
        initPaint();
    }

    @Override
    public void run() {
        // If doAnimation returns early on a surface error while mDraw is still true, this loop
        // waits again and resumes on whatever SurfaceTexture is then set.
        while (mDraw) {
            SurfaceTexture surfaceTexture = null;

            // Latch the SurfaceTexture when it becomes available.  We have to wait for
            // the TextureView to create it.
            synchronized (mLock) {
                // The assignment inside the condition copies the field while the lock is held, so
                // the local is set whenever the wait ends without mDone.
                while (!mDone && (surfaceTexture = mSurfaceTexture) == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);     // not expected
                    }
                }
                // mDone wins even if a surface arrived at the same time.
                if (mDone) {
                    break;
                }
            }
            L.w("Got surfaceTexture=" + surfaceTexture);

            // Render frames until we're told to stop or drawing fails.
            doAnimation();
        }

        L.w("Renderer thread exiting");
    }


    /**
     * Draws a frame every FRAME_TIME milliseconds until drawing is stopped or the
     * surface can no longer be locked or posted.
     */
    private void doAnimation() {
        Surface surface;
        synchronized (mLock) {
            if (mSurfaceTexture == null) {      // guard against late arrival after dtor
                L.w("ST null on entry");
                return;
            }
            // Made under the lock so onSurfaceTextureDestroyed can't clear the field between the
            // null check and this call; it is released after the loop.
            surface = new Surface(mSurfaceTexture);
        }

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);

        long beginTime = 0;

        boolean useDirty = false;
        while (mDraw) {
            // Polls the clock without sleeping until FRAME_TIME has passed since the last frame
            // began; beginTime starts at 0, so the first frame draws at once.
            if (System.currentTimeMillis() - beginTime < FRAME_TIME) {
                continue;
            }
            beginTime = System.currentTimeMillis();

            Rect dirty = null;
            if (useDirty) {
                // Only redraw the middle band of the view.
                dirty = new Rect(0, mHeight * 3 / 8, mWidth, mHeight * 5 / 8);
            }
            Canvas canvas;
            try {
                // A null rect locks the whole surface; an exception or a null canvas ends this
                // pass and returns control to run.
                canvas = surface.lockCanvas(dirty);
            } catch (IllegalArgumentException iae) {
                L.w("lockCanvas failed: " + iae.getMessage());
                break;
            }
            if (canvas == null) {
                L.w("lockCanvas() failed");
                break;
            }
            try {
                if (canvas.getWidth() != mWidth || canvas.getHeight() != mHeight) {
                    L.w("WEIRD: width/height mismatch");
                }

                canvas.drawColor(Color.parseColor("#00a6e1"));

                // Draw order sets stacking: small ring, then large ring, then dots on top.
                SmallLineModel.drawPath(canvas);
                LargeLineModel.drawPath(canvas);
                DotModel.drawPath(canvas);
            } finally {
                // Publish the frame.  If the SurfaceTexture has been destroyed, this will throw an exception.
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException iae) {
                    L.w("unlockCanvasAndPost failed: " + iae.getMessage());
                    // A break inside finally still leaves the while loop, so the release below
                    // runs.
                    break;
                }
            }
        }

        if (surface != null) {
            surface.release();
        }
    }

    /**
     * Tells the thread to stop running.
     */
    public void halt() {
        synchronized (mLock) {
            // Only the wait loop in run reads mDone; a thread already inside doAnimation keeps
            // drawing until stopAnime clears mDraw.
            mDone = true;
            mLock.notify();
        }
    }

    private void initPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        int[] colors = new int[]{0xFFBBFF62, 0xFFF7FF5C, 0xFFFFCB6B};
        // Each gradient runs from (0, 600) to the view's bottom-right corner, with colors spaced
        // evenly because positions is null; CLAMP extends the end colors past that line.
        Shader shader = new LinearGradient(0, 600, mWidth, mHeight, colors, null,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setStrokeWidth(mStrokeWidth);
        LargeLineModel.setPaint(paint);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        colors = new int[]{0xFF499DEE, 0xFF5AFFE4};
        shader = new LinearGradient(0, 600, mWidth, mHeight, colors, null, Shader.TileMode.CLAMP);
        paint2.setShader(shader);
        paint2.setColor(Color.argb(255, 255, 255, 255));
        paint2.setStrokeWidth(mStrokeWidth);
        SmallLineModel.setPaint(paint2);

        Paint paint3 = new Paint();
        paint3.setStyle(Paint.Style.FILL_AND_STROKE);
        colors = new int[]{0xFF5BFFFF, 0xFF8984FF};
        shader = new LinearGradient(0, 600, mWidth, mHeight, colors, null, Shader.TileMode.CLAMP);
        paint3.setShader(shader);
        paint3.setColor(Color.argb(255, 255, 255, 255));
        // Integer arithmetic: an 8 px stroke gives 16 / 3 = 5 px for the dots.
        paint3.setStrokeWidth(mStrokeWidth * 2 / 3);
        DotModel.setPaint(paint3);
    }

    @Override   // TextureView.SurfaceTextureListener
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        L.w("onSurfaceTextureAvailable(" + width + "x" + height + ")");
        mWidth = width;
        mHeight = height;
        // The gradients span the view, so the paints are made again for its size.
        initPaint();
        LargeLineModel.init(mWidth, mHeight, 0.4f);
        SmallLineModel.init(mWidth, mHeight, 0.38f);
        // DotModel turns 0.4 into a base radius of 0.4 × width, e.g. 432 px for a 1080 px wide
        // view.
        DotModel.init(mWidth, mHeight, 0.4f);

        // Published only after the models are sized, so the render thread starts on fully sized
        // models.
        synchronized (mLock) {
            mSurfaceTexture = st;
            mLock.notify();
        }
    }

    @Override   // TextureView.SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        L.w("onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
        mWidth = width;
        mHeight = height;
        // DotModel.init also resets its springs and start time, so the dot animation restarts from
        // the new base radius.
        initPaint();
        LargeLineModel.init(mWidth, mHeight, 0.38f);
        SmallLineModel.init(mWidth, mHeight, 0.35f);
        DotModel.init(mWidth, mHeight, 0.4f);
    }

    @Override   // TextureView.SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        L.d("onSurfaceTextureDestroyed");
        synchronized (mLock) {
            mSurfaceTexture = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture; the cleared field makes
        // a later doAnimation entry return at once.
        return true;
    }

    @Override   // TextureView.SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    public void stopAnime() {
        // Ends the draw loop after the current frame, but a thread blocked waiting for a surface
        // stays blocked until halt or a new surface.
        this.mDraw = false;
    }
}
