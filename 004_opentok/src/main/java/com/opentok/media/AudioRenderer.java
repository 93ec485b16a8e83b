package com.opentok.media;

/**
 * AudioRenderer An abstract class to shuttle audio frames
 *         to a sink. Varies with platform.
 * 
 */
public abstract class AudioRenderer {

    private static AudioRenderer defaultRenderer;

    public static synchronized AudioRenderer defaultAudioRenderer() {

        if (defaultRenderer == null) {
            Class<?> androidRenderer = null;
            try {
                androidRenderer = Class.forName("android.AudioTrack");
            } catch (ClassNotFoundException cnfe) {
                System.out.println("Can't find android rendering context. Will use javax.");
            }
            if (androidRenderer != null) {
                defaultRenderer = new AndroidAudioRenderer();
            } else {
                defaultRenderer = new JreAudioRenderer();
            }
        }
        return defaultRenderer;
    }

    public abstract void configureInputFormat(int sampleRate, int channelCount, int bitsPerChannel);

    // The default render impl renders shorts (16-bit).
    public abstract void offer(short[] data, int offset, int length);
}
