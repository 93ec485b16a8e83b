package com.opentok.rtp.codec;

import com.opentok.media.EncodedFrameListener;
import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcPacketizer extends RtpProducer implements EncodedFrameListener {

	private static Logger logger = LoggerFactory.getLogger("opentok-avc-rtp");

	private ConcurrentLinkedQueue<RtpDataPacket> packetPool = new ConcurrentLinkedQueue<RtpDataPacket>();

	private char seqno = 0;
	private int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
	private long timestampOffset = System.currentTimeMillis() * 90;
	private long lastSenderReportSent;

	@Override
	public void frameReceived(byte[] encodedFrame, int offset, int length) {
		sendSR();
		assert(encodedFrame.length > offset + length);
		assert(length > 4);
		ByteBuffer naluBuffer = ByteBuffer.wrap(encodedFrame, offset, length);
		long timestampRtp = System.currentTimeMillis() * 90 - timestampOffset;
		RtpDataPacket packet = getPacket();
		packet.setTS(timestampRtp);
		int encodedLength = naluBuffer.getInt();
		int naluStartIndex = offset + 4;
		int naluLength = length - 4;
		if(encodedLength != naluLength) {
			logger.warn("warning: naluLength does not match encodedLength");
		}
		byte nal_unit_header = naluBuffer.get();
		byte nal_unit_type = (byte) (nal_unit_header & 0x1F);
		byte nal_ref_idc = (byte) (nal_unit_header & 0x60);
		if(naluLength > 1400) {
			byte fragmentationUnitIndicator = (byte) (28 | nal_ref_idc);
			byte fragmentationUnitHeader = (byte) (nal_unit_type | 0x80);
			while(naluBuffer.remaining() + 2 > 1400) {
				packet.setM(0); // clear marker bit, more fragments follow
				ByteBuffer packetPayloadBuffer = packet.getPayloadBuffer();
				packetPayloadBuffer.put(fragmentationUnitIndicator);
				packetPayloadBuffer.put(fragmentationUnitHeader);
				naluBuffer.get(packetPayloadBuffer.array(), packetPayloadBuffer.position(), 1400 - 2);
				packet.setPayloadLength(1400);
				super.rtpPacketProduced(packet);
				packet = getPacket();
				packet.setTS(timestampRtp);   // set same timestamp for each FU-A packet
				// clear start bit, prep for subsequent packets
				fragmentationUnitHeader &= 0x7F; // clear start bit
			}
			fragmentationUnitHeader |= 0x40; // set end bit
			ByteBuffer packetPayloadBuffer = packet.getPayloadBuffer();
			packetPayloadBuffer.put(fragmentationUnitIndicator);
			packetPayloadBuffer.put(fragmentationUnitHeader);
			packetPayloadBuffer
				.put(naluBuffer.array(), naluBuffer.position(), naluBuffer.remaining());
			packet.setPayloadLength(naluBuffer.remaining() + 2);
			packet.setM(1); // set marker bit
			super.rtpPacketProduced(packet);
		} else {
			packet.setM(1); // set marker bit
			packet.setRtpChannelId((byte)2);
			packet.setPayload(encodedFrame, naluStartIndex, naluLength);
			super.rtpPacketProduced(packet);
		}
	}

	private void sendSR() {
		long now = System.currentTimeMillis();
		if (now - lastSenderReportSent > 5000) {
			lastSenderReportSent = now;
			RtcpSenderReport sr = new RtcpSenderReport(0);
			sr.setRtpChannelId((byte)3);
			sr.setSsrc(ssrc);
			long timestampNtp = NtpTimeStamp.getCurrentTime().ntpValue();
			long timestampRtp = System.currentTimeMillis() * 90 - timestampOffset;
			sr.setNtpTimestamp(timestampNtp);
			sr.setRtpTimestamp((int)timestampRtp);
			super.rtpPacketProduced(sr);
		}
	}

	private RtpDataPacket getPacket() {
		RtpDataPacket packet = packetPool.poll();
		if(packet == null) {
			packet = new RtpDataPacket();
			packet.setV(2);
			packet.setP(0);
			packet.setPT(97);
			packet.setM(0);
			packet.setSSRC(ssrc);
			packet.setCC(0);
		}
		packet.setSN(seqno++);
		return packet;
	}

	private void returnPacket(RtpDataPacket packet) {
		packetPool.offer(packet);
	}

	@Override
	public void rtpPacketConsumptionCompleted(RtpPacket rtpPacket) {
		if(rtpPacket instanceof RtpDataPacket) {
			returnPacket((RtpDataPacket)rtpPacket);
		}
	}

	
}
