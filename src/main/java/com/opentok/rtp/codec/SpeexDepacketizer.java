/*
 * Receives RTP audio packets and copies each data packet's payload into a byte array. It passes
 * that array as an encoded frame, with the packet's timestamp and sequence number, to the attached
 * audio renderer, then reports the payload size to the subscriber statistics. Arrays the renderer
 * accepts go back into a pool for reuse. The renderer and statistics are supplied through setters.
 */
package com.opentok.rtp.codec;

import com.opentok.media.AudioRenderer;
import com.opentok.media.EncodedFrameListener.EncodedFrame;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;
import com.opentok.stat.SubscriberStatistics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexDepacketizer implements RtpConsumer {
  private static Logger logger = LoggerFactory.getLogger("opentok-rtp-speex");
  private AudioRenderer renderer = null;
  private ConcurrentLinkedQueue<byte[]> frameBufferPool;
  private SubscriberStatistics networkSubscriber;
  private boolean muted = false;

  public SpeexDepacketizer() {
    frameBufferPool =  new ConcurrentLinkedQueue<byte[]>();
  }

  /**
   * Only a pooled array whose length exactly matches the payload is reused; for example, a polled
   * 20-byte array with a 38-byte payload is dropped and a new 38-byte array is allocated.
   */
  private byte[] getFrameBuffer(int size) {
    byte[] frame = frameBufferPool.poll();
    if (null == frame || frame.length != size) {
      frame = new byte[size];
    }
    return frame;
  }

  @Override
  public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler completionHandler) {
    // Muted packets are dropped before any copying or statistics update.
    if (muted) {
      return;
    }
    if (rtpPacket instanceof RtpDataPacket) {
      RtpDataPacket rtpDataPacket = (RtpDataPacket) rtpPacket;
      ByteBuffer buff    = rtpDataPacket.getPayloadBuffer();
      byte[] data =  getFrameBuffer(rtpDataPacket.getPayloadLength());
      // Fills the whole array from the buffer's current position, which matches because the array
      // length equals the payload length.
      buff.get(data);
      if (null != renderer && renderer.onFrameReceived(new EncodedFrame(data, 0, data.length, rtpDataPacket.getTS(), rtpDataPacket.getSN()))) {
        frameBufferPool.offer(data);
      }
      // Runs even when no renderer is set, so the statistics must be set before the first data
      // packet arrives.
      networkSubscriber.didInAudioBitsPerSecond(data.length);
      }
    }

  @Override
  public void consumeRtpPackets(List<RtpPacket> rtpPackets,
                                RtpConsumer.CompletionHandler completionHandler) {
  }

  @Override
  public void setMediaDescription(MediaDescription mediaDescription) {
    logger.warn("unimplemnted function setMediaDescription");
  }

  public void close () throws IOException {
    if (null != renderer) {
      renderer.release();
    }
  }

  public void setRenderer(AudioRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
    this.networkSubscriber = networkSubscriber;
  }

  @Override
  public SubscriberStatistics getNetworkSubscriber() {
    return networkSubscriber;
  }

  public AudioRenderer getRenderer() {
    return renderer;
  }

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }
}
