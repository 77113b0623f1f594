/*
 * A mutable 2D float vector used to place points around a center. rotate, plus and multiply change
 * this vector and return it for chaining, while the get methods leave it unchanged and return a
 * new Vec2. Angles are in degrees.
 */
package com.valtelin.jp.mouthband.renderer;

import android.graphics.PointF;

/**
 * 2つの変数 (x, y) を持つベクトルクラス
 */

public class Vec2 {
    private float mX;
    private float mY;

    /**
     * コンストラクタ
     */
    public Vec2(float x, float y) {
        this.mX = x;
        this.mY = y;
    }

    /**
     * ベクトルを回転.
     *
     * @param angle 回転角度
     * @return 自身を回転させたベクトル
     */
    public Vec2 rotate(float angle) {
        // On a canvas whose y axis points down, a positive angle turns clockwise on screen: (10,
        // 0) rotated by 90 becomes about (0, 10), below the origin.
        float a = (float) (angle * Math.PI / 180);
        float tx = (float) (mX * Math.cos(a) - mY * Math.sin(a));
        float ty = (float) (mX * Math.sin(a) + mY * Math.cos(a));
        // Both results are computed before either field is written, because ty still needs the old
        // mX.
        this.mX = tx;
        this.mY = ty;
        return this;
    }

    /**
     * ベクトルを足す
     *
     * @param v 足すベクトル
     * @return 自身と足したベクトル
     */
    public Vec2 plus(PointF v) {
        // Adds in place, so every holder of this instance sees the change.
        this.mX += v.x;
        this.mY += v.y;
        return this;
    }
    public Vec2 plus(Vec2 v) {
        this.mX += v.mX;
        this.mY += v.mY;
        return this;
    }

    /**
     * ベクトルを掛け合わせる
     *
     * @return 自身を掛け合わせたベクトル
     */
    public Vec2 multiply(float scale) {
        this.mX *= scale;
        this.mY *= scale;
        return this;
    }

    /**
     * ベクトルを回転.
     *
     * @param angle 回転角度
     * @return 回転させた新しいベクトル
     */
    public Vec2 getRotated(float angle) {
        float a = (float) (angle * Math.PI / 180);
        // Each product is cast to float before summing, so results can differ from rotate in the
        // last bits.
        float tx = (float) (mX * Math.cos(a)) - (float) (mY * Math.sin(a));
        float ty = (float) (mX * Math.sin(a)) + (float) (mY * Math.cos(a));
        return new Vec2(tx, ty);
    }

    /**
     * ベクトルを足す
     *
     * @param v 足すベクトル
     * @return 自身と足した新しいベクトル
     */
    public Vec2 getPlus(Vec2 v) {
        float x = mX + v.mX;
        float y = mY + v.mY;
        return new Vec2(x, y);
    }

    /**
     * ベクトルを掛け合わせる
     *
     * @return 掛け合わせた新しいベクトル
     */
    public Vec2 getMultiply(float scale) {
        float x = mX * scale;
        float y = mY * scale;
        return new Vec2(x, y);
    }

    /**
     * AndroidのPointFのインスタンスに変換
     *
     * @return PointFのインスタンス
     */
    public PointF toPointF() {
        return new PointF(mX, mY);
    }

    public float getX() {
        return this.mX;
    }

    public float getY() {
        return this.mY;
    }
}
