package com.opentok.media;

import com.opentok.media.speex.SpeexNativeCodec;

public abstract class AudioRenderer implements EncodedFrameListener {

	/**
	 * Returns the default audio renderer for the platform. If that cannot be determined,
	 * it is null
	 */
	public static synchronized AudioRenderer defaultAudioRenderer() {
		if(null == defaultRenderer) {
			
			Class<?> androidRenderer = null;
			try {
				androidRenderer = Class.forName("android.AudioTrack");
			} catch (ClassNotFoundException cnfe) {
				System.out.println(
						"Can't find android rendering context. Will use javax."
				);
			}
		}
		return defaultRenderer;
	}
	
	/**
	 * Configure the format of the incoming audio stream.
	 */
	public abstract void configureInputFormat(int sampleRate, int channels, int bitsPerSample);
	
	public abstract void setCodec(SpeexNativeCodec codec);
	
	/**
	 * Start rendering.
	 */
	public abstract void start();
	
	/**
	 * Stop rendering.
	 */
	public abstract void stop();
	
	/**
	 * Release system resources that are being consumed.
	 */
	public abstract void release();

	private static AudioRenderer defaultRenderer;
}
