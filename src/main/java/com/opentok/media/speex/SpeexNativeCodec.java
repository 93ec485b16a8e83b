/*
 * Wraps a native Speex codec behind the Codec interface and queues its results, so the code that
 * offers input and the code that polls output can run separately. Encoding fills a pooled byte
 * array and queues it for pollEncoder. Decoding depends on the mode: PUSH decodes at once into a
 * pooled sample array queued for pollDecoder, while PULL hands frames with timestamp and sequence
 * number to the native codec, and pollDecoder asks it for samples. Callers return spent arrays
 * through the recycle methods so they are reused.
 */
package com.opentok.media.speex;

import com.opentok.media.Codec;
import com.opentok.media.EncodedFrameListener;
import com.opentok.media.jnispeex.JniSpeexCodec;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeexNativeCodec implements
		Codec<ByteBuffer, byte[], EncodedFrameListener.EncodedFrame, short[]> {

	public static final String SPEEX_CODEC_NAME = "SPEEX";

	public static enum Mode {
		PUSH, PULL
	};

	private JniSpeexCodec codec;

	/**
	 * Encoded frames wait here in offer order until pollEncoder; the recycled queues are pools
	 * that getFrameBuffer and getSampleBuffer draw from.
	 */
	private ConcurrentLinkedQueue<byte[]> encodedFrameQueue;
	private ConcurrentLinkedQueue<byte[]> recycledFrameQueue;
	private ConcurrentLinkedQueue<short[]> decodedSampleQueue;
	private ConcurrentLinkedQueue<short[]> recycledSampleQueue;

	/**
	 * Read on every offerDecoder and pollDecoder call, so samples decoded in PUSH mode stay
	 * queued, unpolled, while the mode is PULL.
	 */
	private Mode decoderMode = Mode.PUSH;

	public SpeexNativeCodec() {
		codec = new JniSpeexCodec();
		encodedFrameQueue = new ConcurrentLinkedQueue<byte[]>();
		recycledFrameQueue = new ConcurrentLinkedQueue<byte[]>();
		decodedSampleQueue = new ConcurrentLinkedQueue<short[]>();
		recycledSampleQueue = new ConcurrentLinkedQueue<short[]>();
	}

	public void setDecoderMode(Mode mode) {
		this.decoderMode = mode;
	}

	@Override
	public void setMediaDescription(MediaDescription sdp) {
		// Nothing to process at this stage
	}

	@Override
	public MediaDescription getMediaDescription() {
		return null;
	}

	@Override
	public String getMediaType() {
		return "audio";
	}

	/**
	 * Reuses a returned array when one exists, else allocates 42 bytes; a returned array is reused
	 * at whatever length it has.
	 */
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
	public Class<ByteBuffer> getInputEncodingFormat() { return ByteBuffer.class; }

	@Override
	public Class<byte[]> getOutputEncodingFormat() { return byte[].class; }

	@Override
	public Class<EncodedFrameListener.EncodedFrame> getInputDecodingFormat() { return EncodedFrameListener.EncodedFrame.class; }

	@Override
	public Class<short[]> getOutputDecodingFormat() { return short[].class; }


	@Override
	public boolean canEncode() { return true; }

	@Override
	public boolean canDecode() { return true; }


	/**
	 * Encodes one frame of 16-bit samples from a direct buffer, as AudioRecord
	 * fills it.
	 */
	@Override
	public void offerEncoder(ByteBuffer input) {
		byte[] encodedFrame = getFrameBuffer();
		codec.encodeDirectFrame(input, encodedFrame);
		encodedFrameQueue.offer(encodedFrame);
	}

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
	public void recycleEncoderOutput(byte[] spentOutput) {
		recycledFrameQueue.offer(spentOutput);
	}

	@Override
	public void offerDecoder(EncodedFrameListener.EncodedFrame input) {
		switch (this.decoderMode) {
		case PUSH:
			short[] samples = getSampleBuffer();
			codec.decodeFrame(input.data, samples);
			decodedSampleQueue.offer(samples);
			break;
		// Nothing is queued here; ordering and timing are left to the native side, which is why
		// pollDecoder must ask it for samples.
		case PULL:
			codec.offerFrame(input.data, input.timestamp, input.seqno);
			break;
		}
	}

	@Override
	public short[] pollDecoder() {
		switch (this.decoderMode) {
		case PUSH:
			return decodedSampleQueue.poll();
		case PULL:
			// Each PULL poll takes a pooled or new buffer, so callers should hand it back through
			// recycleDecoderOutput to avoid an allocation per call.
			short[] sampleBuffer = getSampleBuffer();
			codec.pollFrame(sampleBuffer);
			return sampleBuffer;
		}
		return null;
	}

	@Override
	public void recycleDecoderOutput(short[] spentOutput) {
		recycledSampleQueue.offer(spentOutput);
	}

	@Override
	public void close() throws IOException {
		codec.close();
	}

	public void flush() {
	}

}
