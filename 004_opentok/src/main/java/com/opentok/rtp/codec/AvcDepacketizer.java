package com.opentok.rtp.codec;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;

import java.nio.ByteBuffer;

public class AvcDepacketizer implements RtpConsumer {

	private AvcDecoder avcDecoder = new AvcDecoder();

	private ByteBuffer fragmentationUnitBuffer = ByteBuffer.allocate(4096);

	@Override
	public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler handler) {
		if(!(rtpPacket instanceof RtpDataPacket)) { return; }
		RtpDataPacket rtpDataPacket = (RtpDataPacket) rtpPacket;
		byte[] data = rtpDataPacket.getData();
		int offset = rtpDataPacket.getPayloadOffset();
		int length = rtpDataPacket.getPayloadLength();
		// nal_unit_type is first 5 bits
		int nal_unit_type = data[offset] & 0x1F;
		switch(nal_unit_type) {
			case 24: /* STAP-A */
			case 25: /* STAP-B */
				unpackSingleTimeAggregationPacket(nal_unit_type, data, offset, length);
			break;
			case 28: /* FU-A */
			case 29: /* FU-B */
				concatenateFragmentationUnit(nal_unit_type, data, offset, length);
			break;
			default:
				AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
				decoderInput.data = data;
				decoderInput.offset = offset;
				decoderInput.length = length;
				avcDecoder.offerDecoder(decoderInput);
		}
	}

	private void unpackSingleTimeAggregationPacket(int nal_unit_type, byte[] data, int offset, int length) {
		ByteBuffer packetDataBuffer = ByteBuffer.wrap(data, offset, length);
		byte header = packetDataBuffer.get();
		assert(nal_unit_type == (header & 0x1F));
		assert(24 == nal_unit_type || 25 == nal_unit_type);
		if(25 == nal_unit_type) {
			packetDataBuffer.getChar();
		}
		int aggregationUnitCounter = 0;
		while(packetDataBuffer.remaining() > 0) {
			char naluLength = packetDataBuffer.getChar();
			AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
			decoderInput.data = packetDataBuffer.array();
			decoderInput.offset = packetDataBuffer.position();
			decoderInput.length = naluLength;
			avcDecoder.offerDecoder(decoderInput);
			packetDataBuffer.position(packetDataBuffer.position() + naluLength);
			++aggregationUnitCounter;
		}
	}

	private void concatenateFragmentationUnit(int nal_unit_type, byte[] data, int offset, int length) {
		if(fragmentationUnitBuffer.remaining() <= length) {
			expandFragmentationUnitBuffer(length);
		}
		int start_bit = 0x80 & data[offset + 1];
		int end_bit = 0x40 & data[offset + 1];
		byte nal_header = (byte) ( (0xE0 & data[offset + 0]) | (0x1f & data[offset + 1]) );
		if(start_bit > 0) {
			fragmentationUnitBuffer.put(nal_header);
		}
		fragmentationUnitBuffer.put(data, offset + 2, length - 2);
		if(end_bit > 0) {
			AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
			decoderInput.data = fragmentationUnitBuffer.array();
			decoderInput.offset = 0;
			decoderInput.length = fragmentationUnitBuffer.position();
			avcDecoder.offerDecoder(decoderInput);
			fragmentationUnitBuffer.clear();
		}
	}

	private void expandFragmentationUnitBuffer(int bytesNeeded) {
		ByteBuffer oldBuffer = fragmentationUnitBuffer;
		fragmentationUnitBuffer = ByteBuffer.allocate(Math.max(oldBuffer.capacity() + bytesNeeded, oldBuffer.capacity() * 2));
		oldBuffer.flip();
		fragmentationUnitBuffer.put(oldBuffer);
	}

	public AvcDecoder getAvcDecoder() {
		return avcDecoder;
	}

	@Override
	public void setMediaDescription(MediaDescription description) {
		avcDecoder.setMediaDescription(description);
	}

}
