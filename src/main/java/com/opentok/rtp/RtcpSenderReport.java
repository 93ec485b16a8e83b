package com.opentok.rtp;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * An RTCP sender report kept in one array that starts with a 4-byte TCP interleave prefix, so
 * every RTCP offset is shifted by 4. Setters write in place at fixed offsets.
 */
public class RtcpSenderReport implements RtpPacket, Serializable {
	
	private static final long serialVersionUID = 336437386181097831L;
	private byte[] backingData;
	int sourceCount;
	
	public RtcpSenderReport(int numSources) {
		this.sourceCount = numSources;
		/* Create this packet using the following structure:
		 * 
		 *         0                   1                   2                   3
		 *         0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		 *        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		 * header |V=2|P|    RC   |   Pkt(200)    |             length            |
		 *        |                         SSRC                                  |
		 *        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		 *        |                             NTP_sec                           |
		 *        |                             NTP_frac                          |
		 *        |                             RTP_timestamp                     |
		 *        |                             senderPackets                     |
		 * info   |                             senderOctets                      |
		 *        |                             SSRC_1                            |
		 *        |                             fraction | cumulativePacketsLost  |
		 *        |                             ext_highest_received_seqno        |
		 *        |                             interarrival_jitter               |
		 * report |                             last_SR                           |
		 *        |                             delay_since_last_SR               |
		 *        |                             ...                               |
		 *        +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		 *        |                             SSRC_N
		 *        |                             fraction | cumulativePacketsLost  |
		 *        |                             ext_highest_received_seqno        |
		 *        |                             interarrival_jitter               |
		 *        |                             last_SR                           |
		 *        |                             delay_since_last_SR               |
		 *        +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
		 * */
		
		
		/*
		 * Each element is defined as:
		 * 
		 * - 2 bits: version
		 * - 1 bit: padding boolean
		 * - 5 bits: reception report count
		 * - 8 bits: packet type
		 * - 16 bits: length
		 * - 32 bits: SSRC -- MSB aligned
		 * - 32 bits: NTP_Sec
		 * - 32 bits: NTP_frac
		 * - 32 bits: RTP_timestamp
		 * - 32 bits: senderPackets
		 * - 32 bits: senderOctets
		 * - For each of the reports either in info or in the subreports)
		 *   - 32 bits: SSRC
		 *   - 8 bits: Fraction lost
		 *   - 24 bits: Cumulative packets lost
		 *   - 32 bits: Extended highest received
		 *   - 32 bits: Interarrival jitter
		 *   - 32 bits: LastSR
		 *   - 32 bits: delay since last SR
		 *   
		 * */
		
		// Packet is total size
		// Each report is 24 bytes.
		backingData = new byte[28 + (sourceCount * 24) + 4]; // Info + subreports = 28 + (sourceCount * 24) + interleave header
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData); // Fill in byte array
		
		// The word is '$', channel id 0 (set later by setRtpChannelId), then the 16-bit byte count
		// after the prefix: 56 bytes give 0x24000034.
		backingBuffer.putInt(0x24000000 + backingData.length - 4); //  $ + Channel ID + Header + length == 0x24000000. Subtract the 4 byte frontbuffer
		// RC has 5 bits, so sourceCount must be 0 to 31 or it spills into the version bits.
		backingBuffer.put((byte) (0x80 | sourceCount)); // V = 2, P = 0, RC = sourceCount
		backingBuffer.put((byte) 0xC8); // PT = 200
		// One source gives 7 + 6 - 1 = 12: 52 bytes are 13 words, minus one.
		backingBuffer.putChar((char) (7 + sourceCount * 6 - 1)); // (num 32 bit words)  - 1, so  7 for the info, 6 for each sub report
		
	}
	
	
	/**
	 * This method sets the SSRC for this session from our perspective. It should be 
	 * the SSRC for the sender.
	 * @param ssrc The SSRC for this session
	 */
	public void setSsrc(int ssrc) {
		// The SSRC sits at RTCP offset 4, so at 8 here.
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, 8, 4);
		backingBuffer.putInt(ssrc);
	}

	public void setNtpTimestamp(long timestamp) {
		// The NTP timestamp is one 64-bit value, seconds in the high 32 bits and fraction in the
		// low 32. It is written big-endian to bytes 12 to 19.
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, 12, 8);
		backingBuffer.putLong(timestamp);
		
	}
	
	public void setRtpTimestamp(int timestamp) {
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, 20, 4);
		backingBuffer.putInt(timestamp);
	}

	public void setSenderPacketCount(int packetCount) {
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, 24, 4);
		backingBuffer.putInt(packetCount);
	}

	public void setSenderOctetCount(int octetCount) {
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, 28, 4);
		backingBuffer.putInt(octetCount);
	}

	/**
	 * This method sets the SSRC for a given source. It should be the source SSRC
	 * that this reception report is about.
	 * @param sourceId ID of the subreport
	 * @param ssrc The SSRC for the reception report. 
	 */
	public void setSsrc(int sourceId, int ssrc) {
		// Report block n starts at 32 + 24n (32 for n 0, 56 for n 1). sourceId must be below
		// sourceCount, or wrap throws IndexOutOfBoundsException.
		int myOffset = 28 + (sourceId * 24) + 4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 4);
		backingBuffer.putInt(ssrc); 
	}

	public void setFractionLost(int sourceId, byte fractionLost) {
		// Fraction lost is the first byte after the block's SSRC.
		int myOffset = 28 + (sourceId * 24) + 4 + 4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 1);
		backingBuffer.put(fractionLost);
	}

	public void setCumulativePacketsLost(int sourceId, int packetLost) {
		int myOffset =  28 + (sourceId * 24) + 5 +  4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 3);
		// 24-bit big-endian value
		backingBuffer.put((byte) (0xFF & (packetLost >> 16)));
		backingBuffer.put((byte) (0xFF & (packetLost >> 8)));
		backingBuffer.put((byte) (0xFF & (packetLost >> 0)));
		
	}

	public void setExtendedHighestSequenceNumberReceived(int sourceId, int highestSequenceNumber) {
		int myOffset = 28 + (sourceId * 24) + 8 + 4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 4);
		backingBuffer.putInt(highestSequenceNumber);
	}

	public void setInterarrivalJitter(int sourceId, int interarrivalJitter) {
		int myOffset = 28 + (sourceId * 24) + 12 +  4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 4);
		backingBuffer.putInt(interarrivalJitter);
	}

	public void setLastSenderReport(int sourceId, int lastSenderReport) {
		int myOffset = 28 + (sourceId * 24) + 16 +  4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 4);
		backingBuffer.putInt(lastSenderReport);
	}

	public void setDelaySinceLastSenderReport(int sourceId, int delaySinceLastSenderReport) {
		int myOffset = 28 + (sourceId * 24) + 20 +  4;
		ByteBuffer backingBuffer = ByteBuffer.wrap(backingData, myOffset, 4);
		backingBuffer.putInt(delaySinceLastSenderReport);
	}
														    


	@Override
	public ByteBuffer getPacketData(boolean tcpInterleaved) {
		// true includes the interleave prefix; false starts at the RTCP header. Both buffers share
		// backingData, so later setter calls show in a returned buffer.
		if (tcpInterleaved) {
			return ByteBuffer.wrap(this.backingData);
		} else {
			return ByteBuffer.wrap(this.backingData, 4, backingData.length - 4);
		}
	}

	@Override
	public void setRtpChannelId(byte id) {
		// Byte 1 of the interleave prefix holds the channel id.
		ByteBuffer myBuffer = ByteBuffer.wrap(backingData, 1, 1);
		myBuffer.put(id);
	}
	
	@Override
	public String toString() {
		return headerBits();
	}

	public String headerBits() {
		StringBuffer headerBits = new StringBuffer();
		headerBits.append("+-----------------------------------------------------------------+\n");
		headerBits.append("| ");
		for (int i = 0; i < 4; i++) {
			appendBits(backingData[i],8, headerBits);
		}
		headerBits.append("|\n");
		headerBits.append("+-----------------------------------------------------------------+\n");
		headerBits.append("| ");
		appendBits(backingData[5],
				8, headerBits);
		appendBits(backingData[6],
				8, headerBits);
		appendBits(backingData[7],
				8, headerBits);
		appendBits(backingData[8],
				8, headerBits);
		headerBits.append("|\n| ");
		appendBits(backingData[9],
				8, headerBits);
		appendBits(backingData[10],
				8, headerBits);
		appendBits(backingData[11],
				8, headerBits);
		appendBits(backingData[12],
				8, headerBits);
		headerBits.append("|\n| ");
		headerBits.append("|\n");
		headerBits.append("+-----------------------------------------------------------------+\n");
		return headerBits.toString();
	}

	
	
	/**
	 * Prints the low numBits of field from the high end, with "|" after the last bit: 0xC8 gives
	 * "1 1 0 0 1 0 0 0|".
	 */
	private StringBuffer appendBits(long field, int numBits,
			StringBuffer headerBitsStr) {
		for (int i = numBits - 1; i >= 0; i--) {
			if ((((field >>> i) & 1)) > 0) {
				headerBitsStr.append("1");
			} else {
				headerBitsStr.append("0");
			}
			if (i == 0) {
				headerBitsStr.append("|");
			} else {
				headerBitsStr.append(" ");
			}

		}
		return headerBitsStr;
	}


	

}
