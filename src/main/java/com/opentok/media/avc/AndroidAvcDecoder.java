/*
 * Decodes H.264 slices with the platform MediaCodec AVC decoder and queues the decoded pixel
 * buffers for pollDecoder. setMediaDescription must run first: it takes the base64 SPS and PPS
 * from the SDP fmtp sprop-parameter-sets, builds codec-specific data from them, starts the codec,
 * and only then lets offerDecoder accept input. Each offerDecoder call feeds one NAL unit, then
 * copies every output buffer ready at that moment into a concurrent queue. It signals the decoder
 * monitor whenever that queue is not empty. close stops and releases the codec if one was created.
 */
package com.opentok.media.avc;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;

import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAvcDecoder extends AvcDecoder {

	private static Logger logger = LoggerFactory.getLogger("opentok-avc-dec");
	
	private MediaCodec mediaCodec;
	/**
	 * Set only after the codec has started; until then offerDecoder drops every input.
	 */
	private boolean takingFrames = false;
	/**
	 * Filled by offerDecoder and emptied by pollDecoder; a concurrent queue lets these run on
	 * different threads.
	 */
	private ConcurrentLinkedQueue<DecoderOutput> frameBuffer; 

	public AndroidAvcDecoder(Surface decodeSurface) {
		frameBuffer = new ConcurrentLinkedQueue<AvcDecoder.DecoderOutput>();
	}
	
	@Override
	public String getMediaType() {
		return "video";
	}

	@Override
	public void setMediaDescription(MediaDescription description) {
		Attribute fmtpAttribute = description.getAttribute("fmtp");
		if ((null == fmtpAttribute) || (null == fmtpAttribute.getValue())) {
			logger.warn("no fmtp attribute in media description");
			return;
		}
		// For a value such as "packetization-mode=1;sprop-parameter-sets=A,B" the split on ';' and
		// then on the first '=' and first ',' gives sps "A" and pps "B"; if several parameters
		// match, the last complete one wins.
		String[] avcParameters = fmtpAttribute.getValue().split(";");
		String sps = null, pps = null;
		for (String parameter : avcParameters) {
			if (parameter.startsWith("sprop-parameter-sets")) {
				String[] parameterSet = parameter.split("=", 2);
				if (parameterSet.length > 1) {
					String[] spspps = parameterSet[1].split(",", 2);
					if (spspps.length == 2) {
						sps = spspps[0];
						pps = spspps[1];
					}
				}
			}
		}
		
		if ((null == sps) || (null == pps)) {
			logger.warn("no sprop-parameter-sets in fmtp attribute");
			return;
		}
		
		byte[] spsBytes;
		byte[] ppsBytes;
		try {
			// A malformed base64 string makes decode throw IllegalArgumentException, which is
			// caught below so the codec is never created.
			spsBytes = Base64.decode(sps.getBytes(), Base64.DEFAULT);
			ppsBytes = Base64.decode(pps.getBytes(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			logger.warn("invalid sprop-parameter-sets in fmtp attribute");
			return;
		}
		
		logger.trace("sps.length="+spsBytes.length);
		logger.trace("pps.length="+ppsBytes.length);
		if ((0 == spsBytes.length) || (0 == ppsBytes.length)) {
			logger.warn("empty sprop-parameter-sets in fmtp attribute");
			return;
		}
		logger.debug(String.format("sps[0]: %X", spsBytes[0]));
		logger.debug(String.format("pps[0]: %X", ppsBytes[0]));

		// csd-0 holds each parameter set behind a 4 byte start code written by putInt(1); a 10
		// byte SPS and 4 byte PPS give 4+10+4+4 = 22 bytes, and flip sets position 0 and limit 22
		// so the codec reads it all.
		ByteBuffer spsPpsBuffer = ByteBuffer.allocate(spsBytes.length + 4 + ppsBytes.length + 4);
		spsPpsBuffer.putInt(1);
		spsPpsBuffer.put(spsBytes);
		spsPpsBuffer.putInt(1);
		spsPpsBuffer.put(ppsBytes);
		spsPpsBuffer.flip();
		
		try {
			mediaCodec = MediaCodec.createDecoderByType("video/avc");
		} catch (IOException e) {
			logger.warn("no avc decoder", e);
			return;
		}
		// The 320x240 size only configures the codec; each frame's real width and height are read
		// from getOutputFormat() when it is dequeued.
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
		format.setByteBuffer("csd-0", spsPpsBuffer);
		mediaCodec.configure(format, null, null, 0);
		mediaCodec.start();
		takingFrames = true;
	}

	@Override
	public MediaDescription getMediaDescription() {
		return null;
	}

	@Override
	public Class<Void> getInputEncodingFormat() {
		return null;
	}

	@Override
	public Class<Void> getOutputEncodingFormat() {
		return null;
	}

	@Override
	public Class<DecoderInput> getInputDecodingFormat() {
		return null;
	}

	@Override
	public Class<DecoderOutput> getOutputDecodingFormat() {
		return DecoderOutput.class;
	}

	@Override
	public boolean canEncode() {
		return false;
	}

	@Override
	public boolean canDecode() {
		return true;
	}

	@Override
	public void offerEncoder(Void data) {}

	@Override
	public Void pollEncoder() {
		return null;
	}

	@Override
	public void recycleEncoderOutput(Void output) {}

	@Override
	public void offerDecoder(DecoderInput data) {
		if (!takingFrames) {
			return;
		}
		
		// only IDR (5) and non-IDR (1) slices are passed to the codec
		int nal_unit_type = data.data[data.offset] & 0x1f;
		if ((5 != nal_unit_type) && (1 != nal_unit_type)) {
			return;
		}
		
		ByteBuffer buffer;
		
		{
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			// A timeout of -1 blocks until an input buffer frees up. The start code goes in front
			// of the NAL, so the queued size, buffer.position(), is 4 + data.length.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				buffer = inputBuffers[inputBufferIndex];
				buffer.clear();
				buffer.putInt(1);
				buffer.put(data.data, data.offset, data.length);
				int flags = 0;
				if (5 == nal_unit_type) {
					flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
				}
				// Every input is queued with presentation time 0.
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, buffer.position(), 0, flags);
			}
		}
		
		{
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			// Timeout 0 returns at once, so only outputs already ready are drained; any negative
			// result, such as a format or buffer-set change, ends the loop and later frames
			// surface on a following call.
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			while (outputBufferIndex >= 0) {
				ByteBuffer buf = outputBuffers[outputBufferIndex];
				logger.debug(String.format("frame buffer pos=%d lim=%d cap=%d rem=%d", buf.position(), buf.limit(), buf.capacity(), buf.remaining()));
				// The pixels are copied out before releaseOutputBuffer hands the buffer back to
				// the codec for reuse.
				byte[] pixels = new byte[bufferInfo.size];
				buf.position(bufferInfo.offset);
				buf.get(pixels);
				MediaFormat outputFormat = mediaCodec.getOutputFormat();
				frameBuffer.offer(new DecoderOutput(pixels, outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT)));
				mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
				
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			}
		}

		// This may signal again for frames queued by earlier calls and not yet polled.
		if (!frameBuffer.isEmpty()) {
    		signalDecoderMonitor();
		}
	}

	@Override
	public DecoderOutput pollDecoder() {
		// Returns null when no decoded frame is waiting.
		return frameBuffer.poll();
	}

	@Override
	public void recycleDecoderOutput(DecoderOutput output) {
	}

	@Override
	public void close() {
		super.close();
		// The codec is null if setMediaDescription returned early or was never called.
		if (null != mediaCodec) {
			mediaCodec.stop();
			mediaCodec.release();
		}
	}

}
