/*
 * Wraps a native Speex codec instance, serializing every call into it through one ReentrantLock.
 * Encoding takes PCM samples from a short array or a ByteBuffer and writes them into a byte array,
 * and decoding does the reverse. offerFrame and pollFrame take encoded frames tagged with a
 * timestamp and sequence number and hand back samples. The int and boolean results come straight
 * from native code.
 */
package com.opentok.media.jnispeex;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class JniSpeexCodec {
	private ReentrantLock lock = new ReentrantLock();
	
	static {
		System.loadLibrary("jnispeex");
	}
	
	/**
	 * Starts at -1; finalize calls close only when this is positive.
	 */
	private long nativeInstanceId = -1;
	
	private void setNativeInstanceId(long nativeInstanceId) {
		this.nativeInstanceId = nativeInstanceId ; 
	}
	
	private long getNativeInstanceId() {
		return nativeInstanceId;
	}
	
	/**
	 * Throws when native init reports failure, so any constructed object has passed init.
	 */
	public JniSpeexCodec() {
		if ( ! init() ) {
			throw new RuntimeException("no jnispeex instances available");
		}
	}

	private native boolean init();
	private native boolean closeNative();

	public boolean close() {
        lock.lock();
        try {
            return closeNative();
        } finally {
            lock.unlock();
        }	    
	}

	public boolean offerFrame(byte[] encodedFrame, long timestamp, int seqno) {
        lock.lock();
        try {
            return offerFrameNative(encodedFrame, timestamp, seqno);
        } finally {
            lock.unlock();
        }	    
	}
	
	public int pollFrame(short[] samples) {
        lock.lock();
        try {
            return pollFrameNative(samples);
        } finally {
            lock.unlock();
        }	    
	}
	
	private native boolean offerFrameNative(byte[] encodedFrame, long timestamp, int seqno);
	private native int pollFrameNative(short[] samples);
	
	public int encodeFrame(short[] samples, byte[] encodedFrame) {
        lock.lock();
        try {
            return encodeFrameNative(samples, encodedFrame);
        } finally {
            lock.unlock();
        }	    
	}
	
	/**
	 * Takes its samples as a ByteBuffer rather than a short array; the buffer is passed to native
	 * code unchanged.
	 */
	public int encodeDirectFrame(ByteBuffer samples, byte[] encodedFrame) {
        lock.lock();
        try {
            return encodeDirectFrameNative(samples, encodedFrame);
        } finally {
            lock.unlock();
        }	    
	}
	
	public int decodeFrame(byte[] encodedFrame, short[] samples) {
        lock.lock();
        try {
            return decodeFrameNative(encodedFrame, samples);
        } finally {
            lock.unlock();
        }	    
	} 

	private native int encodeFrameNative(short[] samples, byte[] encodedFrame);
	private native int encodeDirectFrameNative(ByteBuffer samples, byte[] encodedFrame);
	private native int decodeFrameNative(byte[] encodedFrame, short[] samples);

	@Override
	public void finalize() {
		if (getNativeInstanceId() > 0)
			close();
	}
}
