package com.opentok.rtp;

import java.nio.ByteBuffer;

/**
 * A packet that an RTP producer hands to its consumers: RTP data or RTCP.
 */
public interface RtpPacket {

	/**
	 * The packet's bytes to send; when tcpInterleaved, behind the 4 byte RTSP interleave
	 * header ('$', channel id, 16 bit length).
	 */
	public ByteBuffer getPacketData(boolean tcpInterleaved);

	/** The RTSP interleaved channel that this packet goes out on. */
	public void setRtpChannelId(byte id);

}
