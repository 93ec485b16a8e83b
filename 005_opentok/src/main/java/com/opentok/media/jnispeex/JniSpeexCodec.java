package com.opentok.media.jnispeex;

public class JniSpeexCodec {

    protected int nativeInstanceId = -1;

    static {
        System.loadLibrary("jnispeex");
    }

    public JniSpeexCodec() {
        if (!init()) {
            throw new RuntimeException("no jnispeex instances available");
        }
    }

    private native boolean init();

    public native boolean close();

    public native int encodeFrame(short samples[], byte[] frame);

    public native int decodeFrame(byte[] frame, short samples[]);

}
