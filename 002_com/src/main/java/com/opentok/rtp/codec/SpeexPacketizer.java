package com.opentok.rtp.codec;

import com.opentok.media.EncodedFrameListener;
import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexPacketizer extends RtpProducer implements EncodedFrameListener {
  
  private static Logger logger = LoggerFactory.getLogger("opentok-speex-rtp");
  
  private ConcurrentLinkedQueue<RtpDataPacket> packetPool;
  private int ssrc; 
  
  private char seqno;
  private long timestampOffset;
  private byte rtpChannelId;
  private long lastSenderReportSent;
  
  
  public SpeexPacketizer() {
	  packetPool = new ConcurrentLinkedQueue<RtpDataPacket>();
	  ssrc = (int)(Math.random()*Integer.MAX_VALUE);
	  seqno = 0;
	  timestampOffset = (long)(System.currentTimeMillis()*16L);
  }
  
	private void sendSR() {
		// send sender report every 5 seconds
		final long now = System.currentTimeMillis();
		if ((now - lastSenderReportSent) > 5000) {
			lastSenderReportSent = now; 
			
			RtcpSenderReport sr = new RtcpSenderReport(0);
			sr.setRtpChannelId((byte) (rtpChannelId + 1));
			sr.setSsrc(ssrc);
			
			final long timestampNtp = NtpTimeStamp.getCurrentTime().ntpValue(); 
			final long timestampRtp = (long)(System.currentTimeMillis()*16L) - timestampOffset;
			sr.setNtpTimestamp(timestampNtp);
			sr.setRtpTimestamp((int)timestampRtp);

			super.rtpPacketProduced(sr);
		}
	}


	private RtpDataPacket getPacket() {
		RtpDataPacket packet = packetPool.poll();
		if (packet == null) {
			// no preallocated packets available. create a new one. 
			packet = new RtpDataPacket();
			packet.setCC( (byte)  0);
			packet.setM( (byte)   0);
			packet.setP( (byte)   0);
			packet.setX( (byte)   0);
			packet.setPT((byte)  96);
			packet.setV((byte) 2);
			packet.setSSRC(ssrc);
		}
			
		packet.setRtpChannelId(getRtpChannelId());
		packet.setSN((char) seqno++);
		return packet;
	}
  
  
  @Override
  public void rtpPacketConsumptionCompleted(RtpPacket rtpPacket) {
    if (rtpPacket instanceof RtpDataPacket) {
      packetPool.offer((RtpDataPacket)rtpPacket);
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

  
  @Override
  public boolean onFrameReceived(EncodedFrame frame) {
    sendSR();
    
    RtpDataPacket packet = getPacket();
    
    packet.setTS((long)(System.currentTimeMillis()*16L) - timestampOffset);
    packet.setPayload(frame.data, frame.offset, frame.length);
    
  	super.rtpPacketProduced(packet);
    return true;
  }

}
