package com.opentok.media;

/**
 * JreAudioRenderer Fallback renderer that discards audio samples and
 *                  prints how many were received.
 * 
 */
public class JreAudioRenderer extends AudioRenderer {

    @Override
    public void configureInputFormat (int sampleRate,
                                      int channelCount,
                                      int bitsPerChannel) {

    }

    @Override
    public void offer (short[] data,
                       int offset,
                       int length) {
        System.out.printf("Dumping %d shorts of audio samples\n", length-offset);

    }

}
