package com.opentok.stat;

/**
 * What a subscriber's depacketizers, decoders and renderers report, kept as moving
 * averages for ClientLogger's QoS reports. Sizes come in bytes.
 */
public class SubscriberStatistics extends Statistics {
    private final MovingAverage videoBits = new MovingAverage();
    private final MovingAverage audioBits = new MovingAverage();
    private final MovingAverage renderedFrames = new MovingAverage();

    public void didInBitsPerSecond(int bytes) {
        // Stored as bits, so the per-second average reads as bits per second.
        videoBits.add(8L * bytes);
    }

    public void didInAudioBitsPerSecond(int bytes) {
        audioBits.add(8L * bytes);
    }

    public void didRenderFrame() {
        // One call per rendered frame, so get() reads as frames per second.
        renderedFrames.add(1);
    }

    public double getInBitsPerSecondEMA() {
        return videoBits.get();
    }

    public double getInAudioBitsPerSecondEMA() {
        return audioBits.get();
    }

    public double getVideoRenderedFpsEMA() {
        return renderedFrames.get();
    }
}
