package com.opentok.rtp.codec;

import com.opentok.media.EncodedFrameListener;
import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;
import com.opentok.stat.PublisherStatistics;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each Speex frame as one RTP packet with PT 96 on a 16 kHz clock. Packets are reused
 * through packetPool.
 */
public class SpeexPacketizer extends RtpProducer implements EncodedFrameListener {
  private static Logger log = LoggerFactory.getLogger("opentok-speex-rtp");
  //Queue of RTP Packets
  private ConcurrentLinkedQueue<RtpDataPacket> packetPool;
  //Initial SSRC
  private int ssrc;

  //Initial seq. num.
  private char seqno;
  // RTP timestamps run on a 16 kHz clock, i.e. 16 ticks per millisecond
  private long timestampOffset;
  private byte rtpChannelId;
  private long lastSenderReportSent;

  private long lastDataReceived;

  private PublisherStatistics publisherStats;
  
  public SpeexPacketizer(PublisherStatistics publisherStats) {
    // The first interval is measured from construction.
    this.lastDataReceived = System.currentTimeMillis();
    this.publisherStats = publisherStats;
    packetPool =  new ConcurrentLinkedQueue<RtpDataPacket>();
    ssrc = (int) (Math.random() * Integer.MAX_VALUE);
    seqno = 0;
    // Timestamps start near 0; a 20 ms frame spacing gives 320 ticks.
    timestampOffset = System.currentTimeMillis()*16L;
  }

  private void sendSR() {
    // send sender report every 5 seconds
    long now = System.currentTimeMillis();
    // lastSenderReportSent starts at 0, so the first frame sends a report.
    if (now - lastSenderReportSent > (1000 * 5)) {
      lastSenderReportSent = now;
      RtcpSenderReport senderReportPacket = new RtcpSenderReport(0);
      // RTCP goes on the channel after the RTP one.
      senderReportPacket.setRtpChannelId((byte)(rtpChannelId + 1));
      senderReportPacket.setSsrc(ssrc);
      long ntpTimestamp = NtpTimeStamp.getCurrentTime().ntpValue();
      long rtpTimestamp    = System.currentTimeMillis()*16L - timestampOffset;
      senderReportPacket.setNtpTimestamp(ntpTimestamp);
      // Truncated to 32 bits, like setTS on the data packets.
      senderReportPacket.setRtpTimestamp((int)rtpTimestamp);
      super.rtpPacketProduced(senderReportPacket);
    }
  }

  /**
   * Header fields are set only on new packets; reused ones keep them.
   */
  private RtpDataPacket getPacket() {
    RtpDataPacket packet = packetPool.poll();
    if (null == packet) {
      // no preallocated packets available. create a new one.
      packet = new RtpDataPacket();
      //CC must be 0
      packet.setCC(0);
      //Marker must be 0
      packet.setM(0);
      //Padding must be 0
      packet.setP(0);
      //extension must be 0
      packet.setX(0);
      //Payload type 96
      packet.setPT(96);
      //streaming rtp version 2
      packet.setV(2);
      //SSRC
      packet.setSSRC(ssrc);
    }

    packet.setRtpChannelId(getRtpChannelId());
    //the sequence number increases by one for each packet
    packet.setSN(seqno++);
    return packet;
  }

  @Override
  public void rtpPacketConsumptionCompleted(RtpPacket rtpPacket) {
    if (rtpPacket instanceof RtpDataPacket) {
      final RtpDataPacket rtpDataPacket = (RtpDataPacket)rtpPacket;
      // Ticks from stamping to completion; 480 ticks / 16 = 30 ms.
      final long egressTime = getSpeexTimestamp() - rtpDataPacket.getTS();
      this.publisherStats.addAudioEgressTime(egressTime/16L);
      // Back in the pool only after the delay has been read from its timestamp.
      packetPool.offer(rtpDataPacket);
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

  /**
   * The time in ms since start, multiplied by 16.
   * @return  timestamp for the speex stream (spaced by 16)
   */
  private long getSpeexTimestamp() {
    return System.currentTimeMillis()*16L - timestampOffset;
  }

  @Override
  public boolean onFrameReceived(EncodedFrame frame) {
    long now = System.currentTimeMillis();
    long dataInterval = now - lastDataReceived;
    // Milliseconds since the previous frame.
    publisherStats.addAudioIntervalTime(dataInterval);
    lastDataReceived = now;
    
    sendSR();
    RtpDataPacket packet = getPacket();
    // Stamped from the clock when sent, not from a frame count.
    packet.setTS(getSpeexTimestamp());
    // Copies the frame into the packet. frame.length must fit the 1500 payload bytes.
    packet.setPayload(frame.data, frame.offset, frame.length);

    super.rtpPacketProduced(packet);
    return true;
  }
}
