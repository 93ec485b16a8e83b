package com.opentok.media;

import com.opentok.media.speex.SpeexNativeCodec;

/**
 * AudioRenderer An abstract class to shuttle audio frames
 *         to a sink. Varies with platform.
 * 
 */
public abstract class AudioRenderer implements EncodedFrameListener {

	/**
	 * Returns the default audio renderer for the platform. If that cannot be determined,
	 * it is null
	 */
	public static synchronized AudioRenderer defaultAudioRenderer() {
		// Created once per process under the class lock. The shown branches always assign a
		// renderer, so callers get a non-null value.
		if(null == defaultRenderer) {
			// Try and see if we're on Android.
			Class<?> audioTrackClass = null;
			try {
				// Loading AudioTrack by name avoids a compile-time link to Android classes, so
				// this class still loads on a plain JRE.
				audioTrackClass = Class.forName("android.media.AudioTrack");
			} catch (ClassNotFoundException cnfe) {
				System.out.println(
						"Can't find android rendering context. Will use javax."
				);
			}
			if (audioTrackClass != null) {
				defaultRenderer = new AndroidAudioRenderer();
			} else {
				defaultRenderer = new JreAudioRenderer();
			}
		}
		return defaultRenderer;
	}
	
	/**
	 * Configure the format of the incoming audio stream.
	 */
	public abstract void configureInputFormat(int sampleRate, int channels, int bitsPerSample);
	
	public abstract void setCodec(SpeexNativeCodec codec);

	// The default render impl renders shorts (16-bit).
	public abstract void offer(short[] data, int offset, int length);
	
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

	/**
	 * A single shared instance is handed to every caller.
	 */
	private static AudioRenderer defaultRenderer;
}
