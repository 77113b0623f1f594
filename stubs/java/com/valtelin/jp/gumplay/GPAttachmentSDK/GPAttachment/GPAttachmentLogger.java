package com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment;

/**
 * Stand-in for the toothbrush attachment SDK's class GPAttachmentLogger: logs the attachment's
 * readings between startLogging and finishLogging; brushing_quality_value is then their mean
 * brushingQuality (0 when nothing was logged).
 */
public class GPAttachmentLogger {

    public int brushing_quality_value;

    private final GPAttachment mAttachment;
    private boolean mLogging;
    private long mQualitySum;
    private int mCount;

    public GPAttachmentLogger(GPAttachment attachment) {
        mAttachment = attachment;
    }

    public void startLogging() {
        mLogging = true;
        mQualitySum = 0;
        mCount = 0;
    }

    public void appendLogging() {
        if (mLogging) {
            mQualitySum += mAttachment.brushingQuality;
            mCount++;
        }
    }

    public void finishLogging() {
        mLogging = false;
        brushing_quality_value = mCount == 0 ? 0 : Math.round((float) mQualitySum / mCount);
    }
}
