/*
 * Turns accelerometer samples into drum-like hits on the AudioManager singleton. A hit fires when
 * the level (|y| by default) crosses the attack threshold. A hit is then blocked until the level
 * falls below the reset threshold and the minimum interval since the last hit has passed. Velocity
 * comes from how far x and y moved since the previous sample. The instance is shared through
 * getInstance, and setters tune the thresholds while update runs per sample.
 */
package jp.lorratra.gummusic;

import android.util.Log;

import java.util.Date;

public class TriggerManager {
    private double mAttackThreshold = kAttackThreshold;
    private double mResetAngleThreshold = kAngleThreshold;
    private double mResetThreshold = kResetThreshold;
    private double mMinIntervalAttack = kMinDurationBetweenAttack;
    /**
     * Level from the previous update, compared with the current one to detect a threshold
     * crossing.
     */
    private double mPrevNorm;
    /**
     * Epoch milliseconds of the last hit; starts at zero, so the first hit always passes the
     * interval check.
     */
    private long mLastAttack;
    private boolean mUsesOnlyYAccel = true;
    private boolean mIsBidirectional = false;
    /**
     * Latch that blocks repeat hits until the level drops below mResetThreshold.
     */
    private boolean mHasTriggered;
    private double mShortAvgLen;
    private double mLongAvgLen;
    private GMConstants.GMMouthPosition mCurrentPosition;
    private	double mLastX;
    private double mLastY;
    private double mLastZ;

    private static final double kAttackThreshold = 0.85; 
    private static final double kAngleThreshold = 0.7;
    private static final double kResetThreshold = 0.7;
    private static final double kMinDurationBetweenAttack = 0.15;

    private static TriggerManager sInstance;

    private TriggerManager() {
        // nop
    }

    public static synchronized TriggerManager getInstance() {
        if (sInstance == null) {
            sInstance = new TriggerManager();
        }
        return sInstance;
    }

    public void setCurrentPosition(GMConstants.GMMouthPosition currenPosition) {
        mCurrentPosition = currenPosition;
    }

    /**
     * Must be called for each sensor sample; on the very first call the previous x and y are zero,
     * so len is the raw x/y magnitude.
     */
    public void update(double x, double y, double z) {
        AudioManager audioManager = AudioManager.getInstance();
        // Sensor input is ignored until the audio engine is running
        if (! audioManager.isRunning()) {
            return;
        }

        double tempX = mLastX - x;
        double tempY = mLastY - y;
        double len = Math.sqrt(tempX * tempX + tempY * tempY);
        double inLen = Math.sqrt(x * x + y * y + z * z);

        mLastX = x;
        mLastY = y;
        mLastZ = z;

        double norm = inLen;
        if (mUsesOnlyYAccel) {
            norm = Math.abs(y);
        }

        mShortAvgLen = 0.8 * mShortAvgLen + 0.2 * len;
        mLongAvgLen = 0.9 * mLongAvgLen + 0.1 * len;

        // The product is negative only when the previous and current levels lie on opposite sides
        // of the threshold, in either direction.
        if ((mPrevNorm - mAttackThreshold) * (norm - mAttackThreshold) < 0) { // mAttackThresholdまたぎを見る
            if (! mHasTriggered) {
                // Unless bidirectional, only crossings with negative y count.
                if (mIsBidirectional || (y < 0)) {
                    Date date = new Date();
                    long epoch = date.getTime();
                    long deltaTime = epoch - mLastAttack;

                    double tempVel = (len / Math.sqrt(2) * 127.0);
                    // Velocity is clamped to 80..127; e.g. len 1.0 gives 89.8, stored as 89.
                    int velocity = (int) Math.min(127, Math.max(80.0, tempVel));

                    // deltaTime is in milliseconds, the minimum interval in seconds.
                    if (deltaTime > mMinIntervalAttack * 1000) {
                        boolean isStrong = false;
                        if (velocity > 120) {
                            isStrong = true;
                        }

                        mLastAttack = date.getTime();
                        if (mCurrentPosition != null && mCurrentPosition != GMConstants.GMMouthPosition.GMMouthPositionNum) {
                            audioManager.sound(mCurrentPosition, velocity, isStrong);
                        } else {
                            // With no fixed position, one of ordinals 0..4 is picked at random.
                            int mouthPosition = (int) (Math.random() * 5);
                            audioManager.sound(GMConstants.GMMouthPosition.valueOf(mouthPosition), velocity, isStrong);
                        }
                        mHasTriggered = true;
                        Log.v("GUMMusic", "GUMMusic: attack detected! " + String.valueOf(velocity));
                    } else {
                        Log.v("GUMMusic", "ignore!");
                    }
                } else {
                    Log.v("GUMMusic", "ignore one direction");
                }
            } else {
                Log.v("GUMMusic", "already triggered");
            }
        }
        // A reset threshold of 0.7 under the 0.85 attack level gives hysteresis, so small wobbles
        // around the attack level do not retrigger.
        if (mHasTriggered && norm < mResetThreshold) {
            mHasTriggered = false;
            Log.v("GUMMusic", "GUMMusic: attack reset");
        }
        mPrevNorm = norm;
    }

    public void setAttackThreshold(double attackThreshold) {
        this.mAttackThreshold = attackThreshold;
    }

    public void setResetThreshold(double resetThreshold) {
        this.mResetThreshold = resetThreshold;
    }

    public void setResetAngleThreshold(double resetAngleThreshold) {
        this.mResetAngleThreshold = resetAngleThreshold;
    }

    public void setMinIntervalAttack(double minIntervalAttack) {
        this.mMinIntervalAttack = minIntervalAttack;
    }

}
