/*
 * An audio renderer that plays nothing: it prints counts for the samples and frames it is offered
 * and ignores configuration and lifecycle calls.
 */
package com.opentok.media;

import com.opentok.media.speex.SpeexNativeCodec;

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

    @Override
    public boolean onFrameReceived (EncodedFrame frame) {
        // Always reports the frame as handled after printing its byte count.
        System.out.printf("Dumping %d bytes of an audio frame\n", frame.length);
        return true;
    }

    @Override
    public void setCodec (SpeexNativeCodec codec) {
    }

    @Override
    public void start () {
    }

    @Override
    public void stop () {
    }

    @Override
    public void release () {
    }

}
