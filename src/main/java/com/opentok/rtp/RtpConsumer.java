package com.opentok.rtp;

import com.opentok.sdp.MediaDescription;
import com.opentok.stat.SubscriberStatistics;

import java.io.Closeable;
import java.util.List;

/**
 * Receives the packets an RtpProducer makes. Once it is done with a packet it reports that through
 * the CompletionHandler it was given, so the producer can reuse the packet.
 */
public interface RtpConsumer extends Closeable {
	
	/**
	 * Usually the producer itself, which puts the packet back into its pool.
	 */
	public interface CompletionHandler {
		
		/**
		 * Indicates that this packet has been fully consumed and will not be reused by this Consumer.
		 * To recycle, the consumer may elect to add the packet to a recycling queue at this point
		 */
		public void rtpPacketConsumptionCompleted(RtpPacket packet);
		
	
	}

	/**
     * Performs the action taken when an RTP packet is ready for processing by an RTP consumer (e.g.
     * pushed to the network, decoded and rendered to the screen, etc..)
     */
	public void consumeRtpPacket(RtpPacket packet, CompletionHandler callback);
	
	
	/**
     * Performs the action taken when an RTP packet is ready for processing by an RTP consumer (e.g.
     * pushed to the network, decoded and rendered to the screen, etc..)
     */
	public void consumeRtpPackets(List<RtpPacket> packets, CompletionHandler callback);
	
	/**
	 * Notifies the Consumer of the session SDP. It should provide sufficient information
	 * to decode any packet it receives.
	 */
	public void setMediaDescription(MediaDescription remoteSdpSegment);

	/**
	 * Gives the statistics a subscriber's consumer reports what it receives to. Consumers
	 * that keep none, such as the ones that send, leave these as they are.
	 */
	public default void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
	}

	/**
	 * Consumers that keep no statistics return null, so callers must check for it.
	 */
	public default SubscriberStatistics getNetworkSubscriber() {
		return null;
	}
	

}
