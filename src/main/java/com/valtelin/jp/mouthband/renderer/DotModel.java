/*
 * Animates two rings of 80 dots around the view center: an outer ring that swells and an inner
 * ring that shrinks by the same noise-driven amount. init sets the base radius from the width and
 * resets each point's radius and velocity. Each drawPath call first advances a damped spring per
 * point toward a target built from Perlin noise over elapsed time, then draws both rings. init
 * must run before drawPath, and setPaint before any drawing.
 */
package com.valtelin.jp.mouthband.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtelin.jp.gum.common.Utils.PerlinNoise;

import org.joda.time.DateTime;

public class DotModel {

    /**
     * Per-point radius and spring velocity for the outer ring; the arrays ending in 2 hold the
     * inner ring.
     */
    private float[] mRadiusArray;
    private float[] mVelocityArray;
    private float[] mRadiusArray2;
    private float[] mVelocityArray2;
    private int mNumPoints;

    private float mRadius;

    /**
     * Each step keeps 1 − 0.2 = 80% of the velocity, which damps the spring.
     */
    private float mFriction;
    private float mSpringConst;

    private float mWidth;
    private float mHeight;

    private float mAmplitude;

    private final float mTime = 0;

    private DateTime mStartDateTime;

    private float mCircleSmoothLevel = 1;

    private float mPhaseShift = 0;
    private float mCircleScale = 1.0f;
    private float mAmplitudeFactor = 0.15f;

    Paint mPaint;

    public DotModel(float cst) {
        mFriction = 0.2f;
        mSpringConst = cst;
        mAmplitude = 0;
        mNumPoints = 80;
    }

    public void init(int width, int height, float radius) {
        // The factor scales the width only: 1080 × 0.4 = 432 px.
        mRadius = width * radius;
        mHeight = height;
        mWidth = width;

        mRadiusArray = new float[mNumPoints];
        mVelocityArray = new float[mNumPoints];
        mRadiusArray2 = new float[mNumPoints];
        mVelocityArray2 = new float[mNumPoints];
        for (int i = 0; i < mNumPoints; i++) {
            mRadiusArray[i] = mRadius;
            mVelocityArray[i] = 0;
            mRadiusArray2[i] = mRadius;
            mVelocityArray2[i] = 0;
        }

        mStartDateTime = new DateTime();
        PerlinNoise perlinNoise = new PerlinNoise();
        // A fixed rotation of the pattern, measured in point steps, set once per init call from
        // noise of the current time.
        mPhaseShift = perlinNoise.noise(mStartDateTime.toDate().getTime() / 1.0f) * 24f;


    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void drawPath(Canvas c) {
        makeRadius();
        // Runs to mNumPoints inclusive, 81 steps; the last wraps to index 0 and redraws the first
        // dot's position.
        for (int i = 0; i <= mNumPoints; i++) {
            // One point step is 360 / 80 = 4.5 degrees, so a phase shift of 2 turns the pattern by
            // 9 degrees.
            float angle = (i + mPhaseShift) * 360f / mNumPoints;
            double r = mRadiusArray[i % mNumPoints];
            double r2 = mRadiusArray2[i % mNumPoints];
            Vec2 p = new Vec2((float) r, 0).rotate(angle);
            Vec2 p2 = new Vec2((float) r2, 0).rotate(angle);
            Vec2 center = new Vec2(mWidth / 2, mHeight / 2);
            p = p.plus(center);
            p2 = p2.plus(center);

            float dotR = 2f;
            c.drawCircle(p.getX(), p.getY(), dotR, mPaint);
            c.drawCircle(p2.getX(), p2.getY(), dotR, mPaint);
        }
    }


    private void makeRadius() {

        DateTime now = new DateTime();

        // Long division by 100 truncates before the float conversion, so the input moves in whole
        // tenths of a second: 1234 ms gives 12, shared by about two 50 ms frames.
        float spf = (now.toDate().getTime() - mStartDateTime.toDate().getTime()) / 100;


        PerlinNoise perlinNoise = new PerlinNoise();
        float amp = perlinNoise.noise(spf / 1.0f);

        // Noise of 0.5 maps to 0.7; anything at or below 0 becomes 0.4.
        amp = map(amp, 0, 1, 0.4f, 1.0f);
        for (int i = 0; i < mNumPoints; i++) {
            float noise = perlinNoise.noise(i * 0.1f, spf);
            float rad = noise * amp;
            // The targets mirror around the base: with mRadius 432 and rad 0.5, 432 × 1.075 =
            // 464.4 outside and 399.6 inside, at mCircleScale 1.
            float targetRadius = mRadius * (1 + (rad * mAmplitudeFactor)) * mCircleScale;
            float targetRadius2 = mRadius * (1 - (rad * mAmplitudeFactor)) * mCircleScale;

            // Starting from rest, radius 432, target 464.4 and constant 0.1 give velocity 3.24, a
            // radius of 435.24 and a stored velocity of 2.592.
            float velocity = mVelocityArray[i] + (targetRadius - mRadiusArray[i]) * mSpringConst;
            float velocity2 = mVelocityArray2[i] + (targetRadius2 - mRadiusArray2[i]) * mSpringConst;


            mRadiusArray[i] = mRadiusArray[i] + velocity;
            mVelocityArray[i] = velocity * (1 - mFriction);
            mRadiusArray2[i] = mRadiusArray2[i] + velocity2;
            mVelocityArray2[i] = velocity2 * (1 - mFriction);


        }
    }

    /**
     * Re-maps a number from one range to another, clamping the result to the target range.
     *
     * @param value   the incoming value to be converted
     * @param fromMin lower bound of the value's current range
     * @param fromMax upper bound of the value's current range
     * @param toMin   lower bound of the value's target range
     * @param toMax   upper bound of the value's target range
     * @return the converted value, within [toMin, toMax]
     */
    public static float map(float value, float fromMin, float fromMax, float toMin, float toMax) {
        // map(0.5, 0, 1, 0.4, 1) = 0.5 × 0.6 / 1 + 0.4 = 0.7.
        float convertedValue = (value - fromMin) * (toMax - toMin)
                / (fromMax - fromMin) + toMin;
        convertedValue = Math.max(convertedValue, toMin);
        convertedValue = Math.min(convertedValue, toMax);
        return convertedValue;
    }


}
