package com.opentok.rtp;

public abstract class RtpProducer implements RtpConsumer.CompletionHandler {

	private RtpConsumer rtpConsumer;

	protected void rtpPacketProduced(RtpPacket packet) {
		if(rtpConsumer != null) {
			rtpConsumer.consumeRtpPacket(packet, this);
		}
	}

	@Override
	public abstract void rtpPacketConsumptionCompleted(RtpPacket rtpPacket);

	public void setRtpConsumer(RtpConsumer rtpConsumer) {
		this.rtpConsumer = rtpConsumer;
	}
	
	public RtpConsumer getRtpConsumer() {
		return rtpConsumer;
	}

}
