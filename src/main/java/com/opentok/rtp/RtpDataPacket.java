package com.opentok.rtp;

import java.nio.ByteBuffer;

/**
 * An RTP data packet (RFC 3550) held in a byte array. A packet built to be sent owns its array,
 * with room for the 4 byte interleave header before the RTP header; a received packet is read
 * over a slice of the array it arrived in.
 *
 *   0                   1                   2                   3
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |V=2|P|X|  CC   |M|     PT      |       sequence number         |
 *  |                           timestamp                           |
 *  |                             SSRC                              |
 *  |                 CSRC list (CC), extension (X) ...             |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 */
public class RtpDataPacket implements RtpPacket {

	/**
	 * The '$' byte, the channel id and a 16 bit length come before the RTP header in a packet
	 * built to send.
	 */
	private static final int INTERLEAVE_HEADER_LENGTH = 4;
	private static final int HEADER_LENGTH = 12;
	private static final int MAX_PAYLOAD_LENGTH = 1500;

	private byte[] data;
	private int offset; // start of the RTP header in data
	private int payloadLength;

	public RtpDataPacket() {
		// 4 + 12 + 1500 = 1516 bytes. A CSRC list or an extension takes room away from the 1500
		// payload bytes.
		this.data = new byte[INTERLEAVE_HEADER_LENGTH + HEADER_LENGTH + MAX_PAYLOAD_LENGTH];
		this.offset = INTERLEAVE_HEADER_LENGTH;
		// The channel byte (data[1]) and the length (data[2..3]) are filled in later by
		// setRtpChannelId and getPacketData.
		this.data[0] = '$';
	}

	/** A received packet: the length bytes of data from offset on. */
	public RtpDataPacket(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		// When the P bit is set, the last byte counts the padding bytes, and they are left out of
		// the payload. Example: offset 0, length 100, CC 0, no X, padding 4 gives 100 - 4 - 12 =
		// 84.
		int padding = (0 != (data[offset] & 0x20)) ? (data[offset + length - 1] & 0xff) : 0;
		this.payloadLength = offset + length - padding - getPayloadOffset();
	}

	public void setV(int v) {
		// v is not masked, so it must be 0..3.
		data[offset] = (byte) ((data[offset] & 0x3f) | (v << 6));
	}

	public void setP(int p) {
		data[offset] = (byte) ((data[offset] & ~0x20) | ((p & 1) << 5));
	}

	public void setX(int x) {
		data[offset] = (byte) ((data[offset] & ~0x10) | ((x & 1) << 4));
	}

	public void setCC(int cc) {
		data[offset] = (byte) ((data[offset] & 0xf0) | (cc & 0x0f));
	}

	public void setM(int m) {
		data[offset + 1] = (byte) ((data[offset + 1] & 0x7f) | ((m & 1) << 7));
	}

	public int getPT() {
		return data[offset + 1] & 0x7f;
	}

	public void setPT(int pt) {
		data[offset + 1] = (byte) ((data[offset + 1] & 0x80) | (pt & 0x7f));
	}

	public int getSN() {
		// getChar reads the field unsigned, 0..65535.
		return ByteBuffer.wrap(data).getChar(offset + 2);
	}

	public void setSN(int sn) {
		ByteBuffer.wrap(data).putChar(offset + 2, (char) sn);
	}

	public long getTS() {
		// The mask keeps the 32 bit timestamp unsigned.
		return ByteBuffer.wrap(data).getInt(offset + 4) & 0xffffffffL;
	}

	public void setTS(long ts) {
		ByteBuffer.wrap(data).putInt(offset + 4, (int) ts);
	}

	public void setSSRC(int ssrc) {
		ByteBuffer.wrap(data).putInt(offset + 8, ssrc);
	}

	@Override
	public void setRtpChannelId(byte id) {
		// Needs offset >= 3, which holds for packets built by the no-argument constructor.
		data[offset - 3] = id;
	}

	/** The array that holds this packet. */
	public byte[] getData() {
		return data;
	}

	/** Where the payload starts in getData(): after the header, its CSRC list and extension. */
	public int getPayloadOffset() {
		// Each CSRC takes 4 bytes. An extension is a 4 byte header whose low 16 bits count 32 bit
		// words. Example: CC 1 and an extension of length 2 give offset + 16 + 4 + 8 = offset +
		// 28.
		int payloadOffset = offset + HEADER_LENGTH + 4 * (data[offset] & 0x0f);
		if (0 != (data[offset] & 0x10)) {
			payloadOffset += 4 + 4 * ByteBuffer.wrap(data).getChar(payloadOffset + 2);
		}
		return payloadOffset;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	/** The array from the payload's start on, to read the payload or write it in place. */
	public ByteBuffer getPayloadBuffer() {
		int payloadOffset = getPayloadOffset();
		return ByteBuffer.wrap(data, payloadOffset, data.length - payloadOffset);
	}

	public void setPayload(byte[] payload, int payloadOffset, int length) {
		System.arraycopy(payload, payloadOffset, data, getPayloadOffset(), length);
		this.payloadLength = length;
	}

	@Override
	public ByteBuffer getPacketData(boolean tcpInterleaved) {
		// Header, CSRCs and extension plus payload. The padding that the receiving constructor
		// dropped is not counted.
		int length = getPayloadOffset() - offset + payloadLength;
		if (tcpInterleaved) {
			// Big-endian 16 bit length into data[offset-2..offset-1].
			ByteBuffer.wrap(data).putChar(offset - 2, (char) length);
			return ByteBuffer.wrap(data, offset - INTERLEAVE_HEADER_LENGTH, length + INTERLEAVE_HEADER_LENGTH);
		}
		return ByteBuffer.wrap(data, offset, length);
	}

}
