package com.opentok.rtp.codec;

import com.opentok.media.EncodedFrameListener;
import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;
import com.opentok.stat.PublisherStatistics;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packs AVCC framed NAL units, one per frame, into RTP with PT 97 on a 90 kHz clock. Packets are
 * reused through packetPool once the consumer reports them completed.
 */
public class AvcPacketizer extends RtpProducer implements EncodedFrameListener {
  private static Logger logger = LoggerFactory.getLogger("opentok-avc-rtp");
  //Queue of RTP Packets
  private ConcurrentLinkedQueue<RtpDataPacket> packetPool;
  //Initial seq. num.
  private char seqno;
  //Initial SSRC
  private int ssrc;
  private byte rtpChannelId;
  private long timestampOffset;
  private long lastSenderReportSent;
  public PublisherStatistics networkPublisher;

  public AvcPacketizer() {
    packetPool =  new ConcurrentLinkedQueue<RtpDataPacket>();
    // Non-negative, 0..Integer.MAX_VALUE - 1.
    ssrc = (int) (Math.random() * Integer.MAX_VALUE);
    seqno = 0;
    // Timestamps count 90 ticks per millisecond since construction; 1000 ms later gives 90000.
    timestampOffset = System.currentTimeMillis()*90;
  }

  /**
   * onFrameReceived - callback method for EncodedFrameListener. Packetizes an AVCC framed NAL unit:
   * - a NAL unit of up to 1400 bytes is sent as a single RTP packet
   * - else it is split into FU-A fragmentation units
   */
  public boolean onFrameReceived(EncodedFrame frame) {
    sendSR();

    ByteBuffer naluBuffer = ByteBuffer.wrap(frame.data, frame.offset, frame.length);
    long timestampRtp   = System.currentTimeMillis()*90L - timestampOffset;
    RtpDataPacket packet = getPacket();
    packet.setTS(timestampRtp);
    // The 4 byte AVCC length prefix. A mismatch is only logged, and frame.length is what gets
    // used.
    int encodedLength = naluBuffer.getInt();
    int naluStartIndex = frame.offset + 4;
    int naluLength = frame.length - 4; // Remove AVCC header (4byte)

    // if the encodedLength does not match the frame length then we have a problem
    if (encodedLength != naluLength) {
      logger.warn("warning: naluLength does not match encodedLength");
    }
    // This moves naluBuffer past the NAL header, so fragments carry only the body. The receiver
    // rebuilds the header from the FU bytes.
    byte nal_unit_header = naluBuffer.get();
    byte nal_unit_type = (byte) (nal_unit_header & 0x1f);
    byte nal_ref_idc = (byte) (nal_unit_header & 0x60);

    //
    // if the naluLength is smaller or equal to the max packet size then we can just fit the unit into a packet
    //
    if(naluLength <= 1400) {
      // create an RTP packet and add it to the stack
      packet.setRtpChannelId(this.rtpChannelId);
      // Each frame is one NAL unit, so its only packet ends the frame.
      packet.setM(1);
      packet.setPayload(frame.data, naluStartIndex, naluLength);
      super.rtpPacketProduced(packet);
    } else {
      // FU indicator and FU header (start bit set)
      byte fu_indicator = (byte)(0x1c | nal_ref_idc);
      byte fu_header = (byte)(nal_unit_type | 0x80);
      // store the rtp packets into a list, this will allow us to mark the last
      // as the end of the packet

      List<RtpPacket> fuaPackets = new LinkedList<RtpPacket>();
      // Each fragment holds 2 FU bytes + 1398 body bytes. Example: naluLength 3000 leaves 2999
      // body bytes, sent as 1398, 1398 and a last 203. The loop always runs at least once, so the
      // first fragment carries the start bit.
      while (naluBuffer.remaining() + 2 > 1400) {
        packet.setM(0); // clear marker bit, more fragments follow

        ByteBuffer payloadBuffer = packet.getPayloadBuffer();
        payloadBuffer.put(fu_indicator);
        payloadBuffer.put(fu_header);

        // getPayloadBuffer wraps with an absolute offset, so position() indexes the packet's array
        // directly.
        naluBuffer.get(payloadBuffer.array(), payloadBuffer.position(), 1400 - 2);
        packet.setPayloadLength(1400);
        fuaPackets.add(packet);
        // Each fragment gets its own sequence number but shares the frame's timestamp.
        packet = getPacket();
        packet.setTS(timestampRtp);   // set same timestamp for each FU-A packet

        // Only the first fragment carries the start bit.
        fu_header = (byte) (fu_header & (~ (1 << 7)));
      }

      // clear the 7th bit (start) of the FU header and set the 6th bit (end)
      fu_header = (byte) ((fu_header & (~ (1 << 7))) | (1 << 6));

      ByteBuffer payloadBuffer = packet.getPayloadBuffer();
      payloadBuffer.put(fu_indicator);
      payloadBuffer.put(fu_header);
      // just insert the remaining bytes
      payloadBuffer.put(naluBuffer.array(), naluBuffer.position(), naluBuffer.remaining());
      packet.setPayloadLength(2 + naluBuffer.remaining());
      packet.setM(1);
      fuaPackets.add(packet);

      super.rtpPacketsProduced(fuaPackets);
    }
    // networkPublisher must be set before frames arrive.
    networkPublisher.didPublishedFramerate();
    networkPublisher.didOutVideoBitsPerSecond(frame.length);
    return true;
  }

  /**
   * At most one sender report every 2 s. lastSenderReportSent starts at 0, so the first frame
   * sends one. It goes on the RTCP channel rtpChannelId + 1 and uses the same SSRC and clock as
   * the data.
   */
  private void sendSR() {
    long now = System.currentTimeMillis();
    if (now - lastSenderReportSent > 2000L) {
      lastSenderReportSent = now;

      RtcpSenderReport senderReportPacket = new RtcpSenderReport(0);
      senderReportPacket.setRtpChannelId((byte)(rtpChannelId + 1));
      senderReportPacket.setSsrc(ssrc);
      long ntpTimestamp = NtpTimeStamp.getCurrentTime().ntpValue();
      long rtpTimestamp   = System.currentTimeMillis()*90L - timestampOffset;
      senderReportPacket.setNtpTimestamp(ntpTimestamp);
      // Truncated to 32 bits, like setTS on the data packets.
      senderReportPacket.setRtpTimestamp((int)rtpTimestamp);
      super.rtpPacketProduced(senderReportPacket);
    }
  }

  /**
   * Header fields are set only on new packets. Reused ones keep V, PT and SSRC, and keep the M bit
   * from their last use, so callers always set M.
   */
  private RtpDataPacket getPacket()
  {
    RtpDataPacket packet = packetPool.poll();
    if (null == packet) {
      packet = new RtpDataPacket();
      // set the initial values in the header of the packet
      //Version
      packet.setV(2);
      //Padding
      packet.setP(0);
      //PT Payload type
      packet.setPT(97);
      //M
      packet.setM(0);
      //SSRC Synchronization source identifier
      packet.setSSRC(ssrc);
      //CC
      packet.setCC(0);
    }
    // Set on every use, since the channel id may change.
    packet.setRtpChannelId(getRtpChannelId());
    // The char wraps from 65535 to 0, as RTP sequence numbers do.
    packet.setSN(seqno++);
    return packet;
  }

  private void returnPacket(RtpDataPacket packet) {
    packetPool.offer(packet);
  }

  @Override
  public void rtpPacketConsumptionCompleted(RtpPacket rtpPacket) {
    if (rtpPacket instanceof RtpDataPacket) {
      returnPacket((RtpDataPacket)rtpPacket);
    }
  }

  @Override
  public byte getRtpChannelId() {
    return rtpChannelId;
  }

  @Override
  public void setRtpChannelId(byte rtpChannelId) {
    this.rtpChannelId = rtpChannelId;
  }

  public void setNetworkPublisher(PublisherStatistics networkPublisher) {
    this.networkPublisher = networkPublisher;
  }
}
