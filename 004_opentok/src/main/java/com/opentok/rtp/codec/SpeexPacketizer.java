package com.opentok.rtp.codec;

import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexPacketizer extends RtpProducer {
	
	private static Logger logger = LoggerFactory.getLogger("opentok-speex-rtp");
	
	private ConcurrentLinkedQueue<RtpDataPacket> packetPool = new ConcurrentLinkedQueue<RtpDataPacket>();
	
	private int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
	private AtomicInteger seqno = new AtomicInteger();
	private long timestampOffset = System.currentTimeMillis() * 16;
	private long lastSenderReportSent;

	public void consumeSpeexFrame(byte[] data, int offset, int length) {
		sendSR();
		RtpDataPacket packet = getPacket();
		packet.setTS(System.currentTimeMillis() * 16 - timestampOffset);
		packet.setPayload(data, offset, length);

		super.rtpPacketProduced(packet);
	}

	private void sendSR() {
		long now = System.currentTimeMillis();
		if (now - lastSenderReportSent > 5000) {
			lastSenderReportSent = now;
			RtcpSenderReport sr = new RtcpSenderReport(0);
			sr.setRtpChannelId((byte)1);
			sr.setSsrc(ssrc);
			long timestampNtp = NtpTimeStamp.getCurrentTime().ntpValue();
			long timestampRtp = System.currentTimeMillis() * 16 - timestampOffset;
			sr.setNtpTimestamp(timestampNtp);
			sr.setRtpTimestamp((int)timestampRtp);
			super.rtpPacketProduced(sr);
		}
	}
	
	private RtpDataPacket getPacket() {
		RtpDataPacket packet = packetPool.poll();
		if(packet == null) {
			packet = new RtpDataPacket();
			packet.setCC(0);
			packet.setM(0);
			packet.setP(0);
			packet.setX(0);
			packet.setPT(96);
			packet.setV(2);
			packet.setSSRC(ssrc);
			packet.setRtpChannelId((byte)0);
		}
		packet.setSN(seqno.getAndIncrement());
		return packet;
	}

	@Override
	public void rtpPacketConsumptionCompleted(RtpPacket rtpPacket) {
		if(rtpPacket instanceof RtpDataPacket) {
			packetPool.offer((RtpDataPacket)rtpPacket);
		}
	}

}
