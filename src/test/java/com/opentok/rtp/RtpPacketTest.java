/*
 * Checks RTP and RTCP packets byte by byte: header fields read from a received packet behind a
 * four-byte interleaved '$' prefix, fields and framing written for an outgoing packet, and a
 * sender report's layout.
 */
package com.opentok.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opentok.rtp.util.NtpTimeStamp;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RtpPacketTest {

    @Test
    public void readsHeaderFieldsOfAReceivedPacket() {
        // '$' header, then V=2 P=1 CC=1, M=1 PT=97, SN, TS, SSRC, one CSRC, 2 payload bytes, 2 padding
        byte[] bytes = { '$', 0, 0, 20, (byte) 0xa1, (byte) 0xe1, (byte) 0xff, (byte) 0xfe,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 1, 2, 3, 4, 5, 6, 7, 8, 0x11, 0x22, 0, 2 };
        // Offset 4 skips the '$' prefix; the payload starts after the 12-byte header and one CSRC,
        // at 4 + 12 + 4 = 20, and the last byte, 2, strips two padding bytes, leaving 20 - 16 - 2
        // = 2.
        RtpDataPacket packet = new RtpDataPacket(bytes, 4, 20);
        assertEquals(97, packet.getPT());
        assertEquals(65534, packet.getSN());
        assertEquals(0xfffffff0L, packet.getTS());
        assertEquals(20, packet.getPayloadOffset());
        assertEquals(2, packet.getPayloadLength());
        assertEquals(0x11, packet.getPayloadBuffer().get());
    }

    @Test
    public void writesHeaderFieldsAndInterleavedFraming() {
        RtpDataPacket packet = new RtpDataPacket();
        packet.setV(2);
        packet.setCC(0);
        packet.setM(1);
        packet.setPT(96);
        packet.setSN(7);
        packet.setTS(0x12345678L);
        packet.setSSRC(0x0a0b0c0d);
        packet.setRtpChannelId((byte) 2);
        packet.setPayload(new byte[] { 0, 9, 8, 7 }, 1, 3);
        ByteBuffer data = packet.getPacketData(true);
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // 0x80 is V=2 with no CSRC, 0xe0 the marker plus PT 96, and length 15 counts the 12-byte
        // header and three payload bytes from index 1.
        assertArrayEquals(new byte[] { '$', 2, 0, 15, (byte) 0x80, (byte) 0xe0, 0, 7, 0x12, 0x34, 0x56, 0x78,
                0x0a, 0x0b, 0x0c, 0x0d, 9, 8, 7 }, bytes);
        assertEquals(15, packet.getPacketData(false).remaining());
    }

    @Test
    public void senderReportCarriesNtpAndRtpTimestamps() {
        RtcpSenderReport report = new RtcpSenderReport(0);
        report.setRtpChannelId((byte) 3);
        report.setSsrc(42);
        // 2208988800 is the number of seconds from 1900, the NTP epoch, to 1970.
        long secondsSince1900 = System.currentTimeMillis() / 1000 + 2208988800L;
        report.setNtpTimestamp(NtpTimeStamp.getCurrentTime().ntpValue());
        report.setRtpTimestamp(123456);
        ByteBuffer data = report.getPacketData(true);
        assertEquals(0x24030000 + 28, data.getInt(0));
        assertEquals(0x80c80006, data.getInt(4)); // V=2, PT=200, length 7 words - 1
        assertEquals(42, data.getInt(8));
        long ntpSeconds = data.getInt(12) & 0xffffffffL;
        // The report may be built up to a second after the clock was read here.
        assertTrue(ntpSeconds - secondsSince1900 <= 1 && ntpSeconds >= secondsSince1900);
        assertEquals(123456, data.getInt(20));
        assertEquals(28, report.getPacketData(false).remaining());
        assertEquals(0x81c8000c, new RtcpSenderReport(1).getPacketData(true).getInt(4)); // RC=1, 13 words - 1
    }

}
