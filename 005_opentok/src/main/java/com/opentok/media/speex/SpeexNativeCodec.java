package com.opentok.media.speex;

import com.opentok.media.Codec;
import com.opentok.media.jnispeex.JniSpeexCodec;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeexNativeCodec implements Codec<short[], byte[], byte[], short[]> {

    public static final String SPEEX_CODEC_NAME = "SPEEX";
    
    private JniSpeexCodec codec = new JniSpeexCodec();
    
    private ConcurrentLinkedQueue<byte[]> encodedFrameQueue = new ConcurrentLinkedQueue<byte[]>();
    private ConcurrentLinkedQueue<byte[]> recycledFrameQueue = new ConcurrentLinkedQueue<byte[]>();

    private ConcurrentLinkedQueue<short[]> encodedSampleQueue = new ConcurrentLinkedQueue<short[]>();
    private ConcurrentLinkedQueue<short[]> recycledSampleQueue = new ConcurrentLinkedQueue<short[]>();
    
    public SpeexNativeCodec() {
        
    }
    
    @Override
    public String getMediaType() {
        return "audio";
    }

    @Override
    public void setMediaDescription(MediaDescription description) {
    }

    @Override
    public MediaDescription getMediaDescription() {
        return null;
    }

    private byte[] getFrameBuffer() {
        byte[] frameBuffer = recycledFrameQueue.poll();
        if (frameBuffer == null) {
            frameBuffer = new byte[42];
        }
        return frameBuffer;
    }

    private short[] getSampleBuffer() {
        short[] sampleBuffer = recycledSampleQueue.poll();
        if (sampleBuffer == null) {
            sampleBuffer = new short[320];
        }
        return sampleBuffer;
    }

    @Override
    public Class<short[]> getInputEncodingFormat() {
        return short[].class;
    }

    @Override
    public Class<byte[]> getOutputEncodingFormat() {
        return byte[].class;
    }

    @Override
    public Class<byte[]> getInputDecodingFormat() {
        return byte[].class;
    }

    @Override
    public Class<short[]> getOutputDecodingFormat() {
        return short[].class;
    }

    @Override
    public boolean canEncode() {
        return true;
    }

    @Override
    public boolean canDecode() {
        return true;
    }

    @Override
    public void offerEncoder(short[] input) {
        byte[] encodedFrame = getFrameBuffer();
        codec.encodeFrame(input, encodedFrame);
        encodedFrameQueue.offer(encodedFrame);
    }

    @Override
    public byte[] pollEncoder() {
        return encodedFrameQueue.poll();
    }

    @Override
    public void offerDecoder(byte[] input) {
        short[] sampleBuffer = getSampleBuffer();
        codec.decodeFrame(input, sampleBuffer);
        encodedSampleQueue.offer(sampleBuffer);
    }

    @Override
    public short[] pollDecoder() {
        return encodedSampleQueue.poll();
    }

    @Override
    public void recycleEncoderOutput(byte[] spentOutput) {
        recycledFrameQueue.offer(spentOutput);
    }

    @Override
    public void recycleDecoderOutput(short[] spentOutput) {
        recycledSampleQueue.offer(spentOutput);
    }

    @Override
    public void close() throws IOException {
        codec.close();
    }

}
