package com.opentok.media;

import com.opentok.media.speex.SpeexNativeCodec;

public abstract class AudioRenderer implements EncodedFrameListener {

    private static AudioRenderer defaultRenderer;

    public static synchronized AudioRenderer defaultAudioRenderer() {
    	if (null == defaultRenderer) {
    		// Try and see if we're on Android.		
    		Class<?> androidRenderer = null;
    		try {
    			androidRenderer = Class.forName("android.AudioTrack");
    		} catch (ClassNotFoundException cnfe) {
    			System.out.println("Can't find android rendering context. Will use javax.");
    		}
    		
    		if (null == androidRenderer) {
        		defaultRenderer = new JreAudioRenderer();
    		}
    	}
    	return defaultRenderer;
    }
    
    public abstract void configureInputFormat(int rate, int numChannels, int bitsPerSample);

    public abstract void setCodec(SpeexNativeCodec codec);
    
    public abstract void start();

    public abstract void stop();

    public abstract void release();
}
