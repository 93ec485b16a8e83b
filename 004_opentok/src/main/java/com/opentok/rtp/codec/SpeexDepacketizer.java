package com.opentok.rtp.codec;

import com.opentok.media.AndroidAudioRenderer;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexDepacketizer implements RtpConsumer {

	private static Logger logger = LoggerFactory.getLogger("opentok-rtp-speex");

	private AndroidAudioRenderer renderer = new AndroidAudioRenderer();
	private SpeexNativeCodec decoder;

	public SpeexDepacketizer() {
		renderer.configureInputFormat(16000, 1, 16);
		renderer.start();
		decoder = new SpeexNativeCodec();
	}

	@Override
	public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler handler) {
		if(rtpPacket instanceof RtpDataPacket) {
			RtpDataPacket dataPacket = (RtpDataPacket) rtpPacket;
			System.currentTimeMillis();
			ByteBuffer payload = dataPacket.getPayloadBuffer();
			byte[] frame = new byte[dataPacket.getPayloadLength()];
			payload.get(frame);
			decoder.offerDecoder(frame);
			short[] sampleBuffer = decoder.pollDecoder();
			renderer.offer(sampleBuffer, 0, sampleBuffer.length);
		}
	}

	@Override
	public void setMediaDescription(MediaDescription description) {
	}

}
