/*
 * Builds a wobbling closed outline around the view centre as a chain of cubic Bézier segments.
 * Per-point radius targets come from Perlin noise and are approached through the same
 * damped-spring step that CircleModel uses. createPathList rebuilds the node and handle points in
 * mPoints, and makePath then appends them to the caller's Path. init must run before makePath, and
 * each makePath call advances the spring state once.
 */
package com.valtelin.jp.mouthband.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.valtelin.jp.gum.common.Utils.PerlinNoise;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class CircleModel2 {
    private int mWidth;
    private int mHeight;
    private int mNumPoints = 12;
    private float mRadius;
    private PointF mFirstPoint = new PointF(0, 0);
    private Point mCenterPoint = new Point(0, 0);
    private ArrayList<PointF> mPoints = new ArrayList<PointF>();
    private float mCircleScale = 1.0f;
    private float mCircleSmoothLevel = 1.0f;
    private float mPhaseShift = 0.0f;
    private float mAmplitudeFactor = 0.75f;
    private float mSpringConst = 0.1f;
    private float mFriction = 0.15f;

    private ArrayList<Float> mRadiusArray = new ArrayList<>();
    private ArrayList<Float> mVelocityArray = new ArrayList<>();
    private DateTime mStartDateTime;
    private double mDegree;

    public CircleModel2(final int numPoints, final float circleScale, final float circleSmoothLevel,
                           final float amplitudeFactor, final float springConst, final float friction) {
        mNumPoints = numPoints;
        // 12 points give 30°, 7 give about 51.4°. Zero points gives an infinite step.
        mDegree = 360.0 / mNumPoints;
        mCircleScale = circleScale;
        mCircleSmoothLevel = circleSmoothLevel;
        mAmplitudeFactor = amplitudeFactor;
        mSpringConst = springConst;
        mFriction = friction;
    }

    public void init(final int width, final int height) {
        mWidth = width;
        mHeight = height;
        // The base radius is fixed at 40% of the width: 1000 px gives 400.
        mRadius = width * 0.4f;
        mCenterPoint = new Point(mWidth/2, mHeight/2);
        mStartDateTime = new DateTime();

        // init adds entries instead of replacing them, so the lists hold exactly mNumPoints
        // entries only when init runs once.
        for (int i = 0; i < mNumPoints; i++) {
            mRadiusArray.add(mRadius);
            mVelocityArray.add(0.0f);
        }
    }

    /**
     * Appends to the given Path without resetting it.
     */
    public void makePath(final Path path, final Canvas canvas) {
        createPathList();
        final Paint paint = new Paint();
        paint.setStrokeWidth(10f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);

        // mPoints holds 3 × mNumPoints entries in triples of (first control, second control, end
        // point), which gives 36 entries and 12 segments for 12 points. moveTo places the pen on
        // the first node once.
        for (int i = 0; i < mPoints.size(); i += 3) {
            if (i==0) {
                path.moveTo(mFirstPoint.x, mFirstPoint.y);
            }
            path.cubicTo(mPoints.get(i).x ,mPoints.get(i).y, mPoints.get(i+1).x ,
                    mPoints.get(i+1).y, mPoints.get(i+2).x ,
                    mPoints.get(i+2).y);
        }
    }

    public static float map(final float value, final float istart, final float istop, final float ostart, final float ostop) {
        final float k = ((value - istart) * (ostop - ostart) / (istop - istart) + ostart);
        return Math.min(Math.max(k, ostart), ostop);
    }

    private void createPathList() {
        final DateTime dateTime = new DateTime();
        final float unitTime = 1.0f;
        // n is raw elapsed milliseconds, so the noise is sampled at a finer time step than in
        // CircleModel.
        final float n = dateTime.toDate().getTime() - mStartDateTime.toDate().getTime();
        final PerlinNoise perlinNoise = new PerlinNoise();
        final float amplitude = map(perlinNoise.noise((n / unitTime)), 0.f, 1.f, 0.4f, 1.f);

        mPoints.clear();
        PointF firstPoint = new PointF(0, 0);
        //各点の半径を更新
        for (int i = 1; i <= mNumPoints; i++) {
            // Noise is sampled at the point index and at twice the elapsed time.
            final float noise = perlinNoise.noise(((i - 1) * 1.0f), (2.f * n));
            final float radius = mRadius * (1 + amplitude * noise * mAmplitudeFactor) * mCircleScale;
            mVelocityArray.set((i - 1), mVelocityArray.get(i - 1) + ((radius - mRadiusArray.get(i - 1)) * mSpringConst));
            // r is the stored radius plus the new velocity, and it sets this frame's node and
            // handle length.
            float r = mRadiusArray.get(i - 1) + mVelocityArray.get(i - 1);
            mVelocityArray.set((i - 1), mVelocityArray.get(i - 1) * (1 - mFriction));

            // Handle length of a circle drawn in mNumPoints cubic segments: 4/3 × tan(π / 2n) × r,
            // about 0.18 r for 12 points.
            final float scale = (float)(4.0f / 3.0f * Math.tan(Math.PI / (2.0f * mNumPoints)) * r);
            // i starts at 1, so the first node sits one step round: 30° for 12 points, plus the
            // phase shift.
            final PointF originPoint = getXy(mDegree * (i + mPhaseShift ), r, mCenterPoint.x, mCenterPoint.y);
            // Handles lie at ±90° from the radial angle, along the tangent; the +90 handle points
            // toward the next node.
            final PointF nextNodePoint = getXy(90 + (mDegree * (i + mPhaseShift )), scale, originPoint.x, originPoint.y);
            final PointF preNodePoint = getXy((mDegree * (i + mPhaseShift )) - 90, scale, originPoint.x, originPoint.y);

            // The smooth level scales the handles about their node; 1 draws a circle.
            final PointF p = new PointF(originPoint.x, originPoint.y);
            nextNodePoint.x = originPoint.x + (nextNodePoint.x - originPoint.x) * mCircleSmoothLevel;
            nextNodePoint.y = originPoint.y + (nextNodePoint.y - originPoint.y) * mCircleSmoothLevel;
            preNodePoint.x = originPoint.x + (preNodePoint.x - originPoint.x) * mCircleSmoothLevel;
            preNodePoint.y = originPoint.y + (preNodePoint.y - originPoint.y) * mCircleSmoothLevel;

            // The first node's back handle is kept until the end while its forward handle opens
            // mPoints. Each later node adds its back handle, itself and its forward handle, so
            // every triple ends on a node.
            if (i == 1) {
                firstPoint = preNodePoint;
                this.mFirstPoint = p;
                mPoints.add(nextNodePoint);
            } else {
                mPoints.add(preNodePoint);
                mPoints.add(p);
                mPoints.add(nextNodePoint);
            }
        }
        // The closing segment uses the last forward handle, the first node's back handle and the
        // first node.
        mPoints.add(firstPoint);
        mPoints.add(this.mFirstPoint);
    }

    /**
     * Converts polar to Cartesian around (cx, cy) with degree in degrees: degree 90, r 10 and
     * centre (0, 0) give about (0, 10). Canvas y points down, so growing angles turn clockwise on
     * screen.
     */
    private PointF getXy(final double degree, final float r, final float cx, final float cy) {
        final double angle = Math.toRadians(degree);
        double vx = Math.cos(angle) * r;
        double vy = Math.sin(angle) * r;
        vx = vx + cx;
        vy = vy + cy;
        return new PointF((float)vx, (float)vy);
    }

}
