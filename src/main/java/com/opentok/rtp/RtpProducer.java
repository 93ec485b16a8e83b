/*
 * Hands RTP packets made by a subclass, singly or as a list, to the attached consumer, passing
 * itself so the consumer can report back through rtpPacketConsumptionCompleted; with no consumer
 * set, produced packets are dropped.
 */
package com.opentok.rtp;

import java.util.List;

public abstract class RtpProducer implements RtpConsumer.CompletionHandler {

	private RtpConsumer rtpConsumer;

	protected void rtpPacketProduced(RtpPacket packet) {
		if(rtpConsumer != null) {
			rtpConsumer.consumeRtpPacket(packet, this);
		}
	}

	protected void rtpPacketsProduced(List<RtpPacket> packets) {
		if(rtpConsumer != null) {
			rtpConsumer.consumeRtpPackets(packets, this);
		}
	}

	@Override
	public abstract void rtpPacketConsumptionCompleted(RtpPacket rtpPacket);

	/** The interleaved channel this producer's RTP goes out on; its RTCP takes the next one. */
	public abstract byte getRtpChannelId();

	public abstract void setRtpChannelId(byte rtpChannelId);

	/**
	 * Passing null detaches the consumer, so later packets are discarded.
	 */
	public void setRtpConsumer(RtpConsumer rtpConsumer) {
		this.rtpConsumer = rtpConsumer;
	}
	
	public RtpConsumer getRtpConsumer() {
		return rtpConsumer;
	}

}
