package com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment;

/**
 * Stand-in for the toothbrush attachment SDK's class GPAttachment (the attachment as the app reads
 * it): a plain device stand-in. No attachment is here, so each reading comes from a simulated
 * brushing stroke: a hand scrubbing at a rate (strokes per second) and a force (peak acceleration,
 * in g), which moves the brush to the area the song asks for (startBrushingAt...) after a reaction
 * time, and in free mode tours the mouth. GumApplication takes one reading every 100 ms while it
 * streams; the rate and force come from its settings.
 */
public class GPAttachment {

    /** Where the attachment finds the brush, in the order the song engine reads by ordinal. */
    public enum Area { Front, Left, Up, Low, Right, Unknown }

    public static class Accel {
        public float x;
        public float y;
        public float z;
    }

    public static class DeviceInfo {
        public int batteryLevel;
    }

    /** Seconds between two readings. */
    static final float READING_SECONDS = 0.1f;
    /** The stroke rate that rates best. */
    static final float IDEAL_RATE = 3f;
    /** Readings the hand takes to reach a newly asked area. */
    static final int REACTION_READINGS = 10;
    /** Readings the hand stays in one area on its free-mode tour. */
    static final int FREE_AREA_READINGS = 30;
    static final Area[] FREE_TOUR = {Area.Front, Area.Left, Area.Up, Area.Right, Area.Low};
    static final int UPPER_RIGHT = 0, UPPER_FRONT = 1, UPPER_LEFT = 2, LOWER_LEFT = 3,
            LOWER_FRONT = 4, LOWER_RIGHT = 5;
    /** The side each of those six areas is brushed from. */
    static final Area[] SIDES = {Area.Right, Area.Front, Area.Left, Area.Left, Area.Front, Area.Right};

    /** 0 to 100: how well the stroke brushes the area asked for. */
    public int brushingQuality;
    public int brushingCycle;
    public float brushingCycleFloat;
    /** 0 to 100: how much harder than safe the stroke presses. */
    public int brushingUnsafely;
    public final Accel defferenceAccel = new Accel();
    /** The area brushed when it is the one asked for (any, before the first ask), else Unknown. */
    public Area evalResult = Area.Unknown;
    public String freeModeAreaName = "Unknown";
    public final DeviceInfo deviceInfo = new DeviceInfo();

    private boolean mFreeMode;
    private int mAskedArea = -1;
    private int mAskedAt;
    private int mBrushArea = UPPER_FRONT;
    private int mReadings;
    private float mQuality;

    public void setFreeModeEnable() {
        mFreeMode = true;
        mAskedArea = -1;
    }

    public void setFreeModeDisable() {
        mFreeMode = false;
        freeModeAreaName = "Unknown";
        defferenceAccel.x = defferenceAccel.y = defferenceAccel.z = 0;
    }

    public void startBrushingAtUpperRight() { ask(UPPER_RIGHT); }
    public void startBrushingAtUpperFront() { ask(UPPER_FRONT); }
    public void startBrushingAtUpperLeft() { ask(UPPER_LEFT); }
    public void startBrushingAtLowerLeft() { ask(LOWER_LEFT); }
    public void startBrushingAtLowerFront() { ask(LOWER_FRONT); }
    public void startBrushingAtLowerRight() { ask(LOWER_RIGHT); }

    private void ask(int area) {
        mAskedArea = area;
        mAskedAt = mReadings;
    }

    /** Takes one reading of the stroke at rate strokes/s and force g (GumApplication streams them). */
    public void takeReading(float rate, float force) {
        mReadings++;
        if (mAskedArea >= 0 && mReadings - mAskedAt >= REACTION_READINGS) {
            mBrushArea = mAskedArea;
        }
        boolean inArea = mAskedArea < 0 || mBrushArea == mAskedArea;
        double phase = 2 * Math.PI * rate * mReadings * READING_SECONDS;
        float along = (float) (force * Math.sin(phase));
        float across = (float) (0.3 * force * Math.cos(phase));

        float target;
        if (rate <= 0 || force <= 0) {
            target = 0;
        } else if (inArea) {
            target = Math.max(10, 100 - 30 * Math.abs(rate - IDEAL_RATE));
        } else {
            target = 10;
        }
        // The rating follows the stroke over about half a second.
        mQuality += (target - mQuality) * 0.4f;
        brushingQuality = Math.round(mQuality);
        brushingCycleFloat = rate;
        brushingCycle = Math.round(rate);
        brushingUnsafely = Math.max(0, Math.min(100, Math.round((force - 1f) * 100)));
        evalResult = inArea && target > 0 ? SIDES[mBrushArea] : Area.Unknown;
        if (mFreeMode && target > 0) {
            freeModeAreaName = FREE_TOUR[(mReadings / FREE_AREA_READINGS) % FREE_TOUR.length].name();
            defferenceAccel.x = across;
            defferenceAccel.y = along;
            defferenceAccel.z = 0;
        } else if (mFreeMode) {
            freeModeAreaName = "Unknown";
            defferenceAccel.x = defferenceAccel.y = defferenceAccel.z = 0;
        }
    }
}
