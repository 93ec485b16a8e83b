package com.opentok.rtp;

import com.opentok.sdp.MediaDescription;

public interface RtpConsumer {

	void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler handler);

	void setMediaDescription(MediaDescription description);

	interface CompletionHandler {
		
		void rtpPacketConsumptionCompleted(RtpPacket rtpPacket);
		
	}
	
}
