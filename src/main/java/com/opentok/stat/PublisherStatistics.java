package com.opentok.stat;

/**
 * What a publisher's capture, encoders and packetizers report, kept as moving averages
 * for ClientLogger's QoS reports. Sizes come in bytes, times in milliseconds.
 */
public class PublisherStatistics extends Statistics {
    private final MovingAverage videoBits = new MovingAverage();
    private final MovingAverage audioBits = new MovingAverage();
    private final MovingAverage videoFrames = new MovingAverage();
    // audio times, averaged over the frames
    private double audioTraversalTime;
    private double audioEgressTime;
    private double audioIntervalTime;

    public void didOutVideoBitsPerSecond(int bytes) {
        // 8L makes the product a long, so large byte counts can't overflow int. Bytes are stored
        // as bits.
        videoBits.add(8L * bytes);
    }

    public void didOutAudioBitsPerSecond(int bytes) {
        audioBits.add(8L * bytes);
    }

    public void didPublishedFramerate() {
        // One call per published frame, so get() reads as frames per second.
        videoFrames.add(1);
    }

    /** Time from reading the microphone to handing the encoded frame on. */
    public synchronized void addAudioTraversalTime(long millis) {
        // Each sample halves the gap. Starting from 0, samples of 40 and 40 give 20, then 30.
        // Early values therefore read low.
        audioTraversalTime += MovingAverage.WEIGHT * (millis - audioTraversalTime);
    }

    /** Time from packetizing an audio frame to its packet being sent. */
    public synchronized void addAudioEgressTime(long millis) {
        audioEgressTime += MovingAverage.WEIGHT * (millis - audioEgressTime);
    }

    /** Time between two encoded audio frames. */
    public synchronized void addAudioIntervalTime(long millis) {
        audioIntervalTime += MovingAverage.WEIGHT * (millis - audioIntervalTime);
    }

    public double getOutVideoBitsPerSecondEMA() {
        return videoBits.get();
    }

    public double getOutAudioBitsPerSecondEMA() {
        return audioBits.get();
    }

    public double getVideoFpsEMA() {
        return videoFrames.get();
    }
}
