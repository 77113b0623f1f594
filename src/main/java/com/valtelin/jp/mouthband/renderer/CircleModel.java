/*
 * Draws a wobbling closed ring on a Canvas, and its outline changes over time. Each of mNumPoints
 * points around the centre keeps its own radius, which a damped spring pulls toward a Perlin-noise
 * target; the points are then joined with cubic Bézier segments. init must set the size and arrays
 * before drawPath, and setPaint must supply the Paint. Each drawPath call advances the spring
 * state by one step, so the motion speed depends on how often it is drawn.
 */
package com.valtelin.jp.mouthband.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.valtelin.jp.gum.common.Utils.PerlinNoise;

import org.joda.time.DateTime;

public class CircleModel {
    private final float mTime = 0.0f;
    private float mCircleSmoothLevel = 1.0f;
    private float mPhaseShift = 0.0f;
    private float mCircleScale = 0.96f;
    private float mAmplitudeFactor = 0.5f;
    /**
     * The share of velocity removed each step; 0.2 keeps 80%.
     */
    private float mFriction = 0.2f;
    /**
     * The share of the gap between current and target radius that is added to velocity each step.
     */
    private float mSpringConst;
    private float mAmplitude = 0;
    private int mNumPoints;//パスを分割する点の数
    Paint mPaint;
    private float mWidth;
    private float mHeight;

    private float[] mRadiusArray; //各点の半径リスト

    private float mRadius;
    private float[] mVelocityArray; //各点の移動速度

    private DateTime mStartDateTime;

    /**
     * This constructor keeps the field defaults for scale, smoothing, amplitude factor and
     * friction.
     */
    public CircleModel(final float springConst, final int numPoint) {
        mSpringConst = springConst;
        mAmplitude = 0;
        mNumPoints = numPoint;
    }

    public CircleModel(final int numPoints, final float circleScale, final float circleSmoothLevel,
                           final float amplitudeFactor, final float springConst, final float friction) {
        mNumPoints = numPoints;
        mCircleScale = circleScale;
        mCircleSmoothLevel = circleSmoothLevel;
        mAmplitudeFactor = amplitudeFactor;
        mSpringConst = springConst;
        mFriction = friction;
    }

    public void init(final int width, final int height, final float delta) {
        // The base radius is a fraction of the width: width 1000 with delta 0.4 gives 400 px.
        mRadius = width * delta;
        mHeight = height;
        mWidth = width;
        mRadiusArray = new float[mNumPoints];
        mVelocityArray = new float[mNumPoints];
        for (int i = 0; i < mNumPoints; i++) {
            mRadiusArray[i] = mRadius;
            mVelocityArray[i] = 0.0f;
        }
        mStartDateTime = new DateTime();

        final PerlinNoise perlinNoise = new PerlinNoise();
        // Noise of the start time, times 24, becomes a phase offset in point steps, because
        // makePath adds it to the point index before converting to degrees.
        mPhaseShift = 24*perlinNoise.noise((mStartDateTime.toDate().getTime()) / 1.0f);
    }

    public void setPaint(final Paint paint) {
        this.mPaint = paint;
    }

    public void drawPath(Canvas canvas) {
        final Path path = new Path();
        makePath(path);

        canvas.drawPath(path, mPaint);
    }

    private void makePath(final Path path) {
        final DateTime dateTime = new DateTime();
        final float unitTime = 1.0f;
        // Long division happens before the float conversion, so n counts whole tenths of a second:
        // 2550 ms elapsed gives 25.
        final float n = (dateTime.toDate().getTime() - mStartDateTime.toDate().getTime())/100;
        final PerlinNoise perlinNoise = new PerlinNoise();
        // map clamps the noise into an overall amplitude from 0.4 to 1.
        final float amplitude = map(perlinNoise.noise((n / unitTime)), 0.f, 1.f, 0.4f, 1.f);

        //各点の半径を更新
        for (int i = 0; i < mNumPoints; i++) {
            final float noise = perlinNoise.noise((i * 1.0f), (2.f * n));
            // Target radius: mRadius 400, amplitude 1, noise 0.5, factor 0.5 and scale 0.96 give
            // 400 × 1.25 × 0.96 = 480.
            final float radius = mRadius * (1 + amplitude * noise * mAmplitudeFactor) * mCircleScale;
            // Spring step: with a gap of 80 and a constant of 0.1, velocity gains 8 and the radius
            // moves 8. Friction 0.2 then leaves a velocity of 6.4 for the next frame.
            mVelocityArray[i] += (radius - mRadiusArray[i]) * mSpringConst;
            mRadiusArray[i] += mVelocityArray[i];
            mVelocityArray[i] *= 1 - mFriction;
        }

        Vec2 prevPoint = new Vec2(0, 0);
        // Runs to mNumPoints inclusive so the last segment wraps back to point 0 through the
        // modulo and closes the outline.
        for (int i = 0; i <= mNumPoints; i++) {
            // Each step is 360 / mNumPoints degrees, 30° for 12 points.
            final double degrees = (i + mPhaseShift) * 360.0f / mNumPoints;
            final double radius = mRadiusArray[i % mNumPoints];

            final Vec2 vec2 = new Vec2((float) radius, 0);
            final Vec2 currentPoint = vec2.rotate((float) degrees);
            if (i == 0) {
                path.moveTo(currentPoint.getX() + mWidth / 2, currentPoint.getY() + mHeight / 2);
            } else {
                // Both control points are built from the previous and current point vectors with
                // factor 0.2 × mCircleSmoothLevel and turns of 90 and -90, then moved by half the
                // width and height into canvas coordinates.
                Vec2 controlPoint1 = prevPoint.getPlus(prevPoint.getMultiply(0.2f * mCircleSmoothLevel).rotate(90));
                controlPoint1.plus(new Vec2(mWidth / 2, mHeight / 2));

                Vec2 controlPoint2 = currentPoint.getPlus(currentPoint.getMultiply(0.2f * mCircleSmoothLevel).rotate(-90));
                controlPoint2.plus(new Vec2(mWidth / 2, mHeight / 2));
                path.cubicTo(controlPoint1.getX(), controlPoint1.getY(), controlPoint2.getX(),controlPoint2.getY(), currentPoint.getX() + mWidth / 2, currentPoint.getY() + mHeight / 2);
            }
            prevPoint = new Vec2(currentPoint.getX(), currentPoint.getY());
        }
    }

    /**
     * Rescales value linearly from [istart, istop] to [ostart, ostop] and clamps the result:
     * map(0.5, 0, 1, 0.4, 1) is 0.7, and an input of 1.3 clamps to 1. Equal istart and istop
     * divide by zero.
     */
    public static float map(final float value, final float istart, final float istop, final float ostart, final float ostop) {
        final float k = ((value - istart) * (ostop - ostart) / (istop - istart) + ostart);
        return Math.min(Math.max(k, ostart), ostop);
    }

}
