package com.opentok.stat;

/**
 * What a publisher and a subscriber both count of their video: dropped frames and the
 * resolution.
 */
abstract class Statistics {
    private final MovingAverage droppedFrames = new MovingAverage();
    private volatile int videoWidth;
    private volatile int videoHeight;

    public void didDropFrame() {
        droppedFrames.add(1);
    }

    public double getVideoDroppedFpsEMA() {
        return droppedFrames.get();
    }

    /**
     * Two separate volatile writes, so a reader may see the new width with the old height.
     */
    public void setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getVideoResolutionWidth() {
        return videoWidth;
    }

    public int getVideoResolutionHeight() {
        return videoHeight;
    }
}
