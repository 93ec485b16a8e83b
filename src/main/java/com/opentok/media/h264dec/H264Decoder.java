/*
 * Wraps a native H.264 decoder instance behind Java methods, with one ReentrantLock per object so
 * that each public call into the native instance runs one at a time. The constructor calls init
 * and throws if it fails. Callers pass parameter sets through setSpsPps, feed encoded data through
 * decodeFrame, and read decoded pixels through getNextFrame, either into this class's reusable
 * buffer or into one they supply.
 */
package com.opentok.media.h264dec;

import java.util.concurrent.locks.ReentrantLock;

/**
 * JNI wrapper around the native h264dec library.
 *
 */
public class H264Decoder {
	
	static {
		System.loadLibrary("h264dec");
	}
	
	/**
	 * Shared by every public method here, including close, so a close cannot run while a decode or
	 * frame read is in progress.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	public H264Decoder () {
		if ( ! init() ) {
			throw new RuntimeException("no h264dec instance available!");
		}
	}
	
	
	private native boolean init();
	protected long nativeInstanceId = -1L;
	
	/**
	 * A reusable pixel buffer. Created and stored here in order to allow hand-down to the native
	 * code.
	 */
	protected byte[] pixelBuffer;
	
	/**
	 * WARNING! 
	 *  the returned buffer will be overwritten once getNextFrame() method is called again 
	 */
	public byte[] getNextFrame() {
		lock.lock();
		try {
			int width = getNextFrameWidthNative();
			int height = getNextFrameHeightNative();
			// Four bytes per pixel: a 640x480 frame needs 4*640*480 = 1,228,800 bytes.
			int expectedBufferSize = 4 * width * height;
			// The buffer is reused while the frame size stays the same, so repeated calls allocate
			// only when the dimensions change.
			if ( null == pixelBuffer || pixelBuffer.length != expectedBufferSize ) {
				pixelBuffer = new byte[expectedBufferSize];
			}
			byte[] myBuffer = getNextFrameNative(pixelBuffer);
			// A non-null result other than pixelBuffer is only logged and is still returned as is;
			// null is returned unchanged.
			if (myBuffer != null && myBuffer != pixelBuffer) {
				System.out.printf("something strange happened. expected %s got %s\n", pixelBuffer, myBuffer);
			}    
			return myBuffer;
		} finally {
			lock.unlock();
		}	
	}
	
	public void close() {
	    lock.lock();
	    try {
	        closeNative();
	    } finally {
	        lock.unlock();
	    }
	}
	
	public native void closeNative();
	
	
	public void setSpsPps(byte[] sps, byte[] pps) {
        lock.lock();
        try {
            setSpsPpsNative(sps, pps);
        } finally {
            lock.unlock();
        }
	}
	
	public native void setSpsPpsNative(byte[] sps, byte[] pps);
	
	public boolean decodeFrame(byte[] data, int offset, int length) {
	    lock.lock();
	    try {
	        return decodeFrameNative(data, offset, length);
	    } finally {
	        lock.unlock();
	    }
	}
	
	private native boolean decodeFrameNative(byte[] data, int offset, int length);
	
	public int getNextFrameWidth() {
        lock.lock();
        try {
            return getNextFrameWidthNative();
        } finally {
            lock.unlock();
        }
	    
	}
	
	private native int getNextFrameWidthNative();
	
	public int getNextFrameHeight() {
        lock.lock();
        try {
            return getNextFrameHeightNative();
        } finally {
            lock.unlock();
        }
	}
	
	private native int getNextFrameHeightNative();
	
    /**
     * Unlike the no-argument form, this passes the caller's buffer as given, with no size check or
     * reallocation.
     */
    public byte[] getNextFrame(byte[] buffer) {
        lock.lock();
        try {
            return getNextFrameNative(buffer);
        } finally {
            lock.unlock();
        }    
    }
    
    private native byte[] getNextFrameNative(byte[] buffer);
	
	private void setNativeInstanceId(long nativeInstanceId) {
		this.nativeInstanceId = nativeInstanceId ; 
	}
	
	private long getNativeInstanceId() {
		return nativeInstanceId;
	}
	
	@Override
	public void finalize() {
		// close runs only for a positive id; with the initial -1 it is skipped.
		if (getNativeInstanceId() > 0)
			close();
	}
	
}
