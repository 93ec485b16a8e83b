/*
 * Turns the payloads of incoming H.264 RTP packets into whole NAL units and offers each one to an
 * AvcDecoder, which must be set with setAvcDecoder before packets arrive. consumeRtpPacket reads
 * the NAL unit type from the first payload byte. It sends aggregation packets to
 * unpackSingleTimeAggregationPacket and fragmentation units to concatenateFragmentationUnit, and
 * passes every other type straight to the decoder. Fragments collect in one buffer that lasts
 * across calls, so the fragments of a unit must arrive in order. While muted, packets are dropped
 * before anything is counted or buffered.
 */
package com.opentok.rtp.codec;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;
import com.opentok.stat.SubscriberStatistics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcDepacketizer implements RtpConsumer {
  private static Logger logger = LoggerFactory.getLogger("opentok-rtp-avc");
  private AvcDecoder avcDecoder;
  /**
   * Holds the NAL unit being rebuilt from fragments: first its rebuilt header byte, then each
   * fragment's payload; position() is its length so far.
   */
  private ByteBuffer fragmentationUnitBuffer;
  private SubscriberStatistics networkSubscriber;
  private boolean muted = false;

  public AvcDepacketizer() {
    fragmentationUnitBuffer = ByteBuffer.allocate(4096);
  }

  @Override
  public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler completionHandler) {
    if (muted) {
      return;
    }
    if (rtpPacket instanceof RtpDataPacket) {
      RtpDataPacket rtpDataPacket = (RtpDataPacket) rtpPacket;

      byte[] data = rtpDataPacket.getData();
      int offset = rtpDataPacket.getPayloadOffset();
      int length = rtpDataPacket.getPayloadLength();

      // nal_unit_type is first 5 bits
      int nal_unit_type = (data[offset] & 0x1f);
      // Counts the length of the packet's whole data array, not only the payload.
      if (networkSubscriber != null) {
        networkSubscriber.didInBitsPerSecond(data.length);
      }
      // 24, 25: single time aggregation packets (STAP-A, STAP-B); 28, 29: fragmentation units (FU-A, FU-B)
      switch (nal_unit_type) {
        case 24:
        case 25:
          unpackSingleTimeAggregationPacket(nal_unit_type, data, offset, length);
          break;
        case 28:
        case 29:
          concatenateFragmentationUnit(nal_unit_type, data, offset, length);
          break;
        default: // any other type is passed on as a single NAL unit
          // The decoder input points into the packet's own array at the payload; nothing is copied
          // here.
          AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
          decoderInput.data = data;
          decoderInput.offset = offset;
          decoderInput.length = length;
          avcDecoder.offerDecoder(decoderInput);
          break;
      }
    }
  }

  @Override
  public void consumeRtpPackets(List<RtpPacket> rtpPackets,
                                RtpConsumer.CompletionHandler completionHandler) {
  }

  /**
   * Each aggregation unit is a 16-bit big-endian size followed by that many NAL unit bytes, and
   * each pass of the loop offers one unit. The buffer wraps the packet array, so position() is an
   * absolute index into data. Example: payload bytes 18 00 05 ... give header 0x18, then a first
   * unit of 5 bytes at offset + 3.
   */
  private void unpackSingleTimeAggregationPacket(int nal_unit_type, byte[] data, int offset, int length) {
    ByteBuffer packetDataBuffer = ByteBuffer.wrap(data, offset, length);
    byte header = packetDataBuffer.get();
    assert(nal_unit_type == (header & 0x1f));
    assert(24 == nal_unit_type || 25 == nal_unit_type);

    // STAP-B carries a 16-bit decoding order number after the header, and it is skipped here.
    if (25 == nal_unit_type) {
      packetDataBuffer.getChar();
    }

    int aggregationUnitCounter = 0;
    while (packetDataBuffer.remaining() > 0) {
      char naluLength = packetDataBuffer.getChar();
      AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
      decoderInput.data = packetDataBuffer.array();
      decoderInput.offset = packetDataBuffer.position();
      decoderInput.length = naluLength;
      avcDecoder.offerDecoder(decoderInput);
      packetDataBuffer.position(packetDataBuffer.position() + naluLength);
      ++aggregationUnitCounter;
    }
  }

  /**
   * Payload byte 0 is the FU indicator and byte 1 is the FU header. The rebuilt NAL header takes
   * the F and NRI bits from the indicator and the type from the FU header. For example, indicator
   * 0x7C and header 0x85 give 0x60 | 0x05 = 0x65.
   */
  private void concatenateFragmentationUnit(int nal_unit_type, byte[] data, int offset, int length) {
    // Grows the buffer before writing: a fragment adds length - 2 bytes, plus the header byte when
    // it is a start fragment.
    if (fragmentationUnitBuffer.remaining() <= length) {
      expandFragmentationUnitBuffer(length);
    }

    // start bit
    int start_bit = (0x80 & data[offset + 1]);
    // end bit
    int end_bit = (0x40 & data[offset + 1]);

    // reconstruct the NALU header
    byte nal_header = (byte)((0xe0 & data[offset + 0]) | (0x1f & data[offset + 1]));
    // on the first fragment put the NALU header into the buffer
    if (start_bit > 0) {
      fragmentationUnitBuffer.clear(); // drops what is left of a unit whose end fragment was lost
      fragmentationUnitBuffer.put(nal_header);
    }

    // Skips the two FU bytes and appends only the fragment's payload.
    fragmentationUnitBuffer.put(data, offset + 2, length - 2);
    //pass the completed NAL unit to the decoder and reset the accumulation buffer
    if (end_bit > 0) {
      AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
      // The decoder gets the buffer's own array from index 0; after clear() the next unit's
      // fragments are written into that same array.
      decoderInput.data = fragmentationUnitBuffer.array();
      decoderInput.offset = 0;
      decoderInput.length = fragmentationUnitBuffer.position();
      avcDecoder.offerDecoder(decoderInput);
      fragmentationUnitBuffer.clear();
    }
  }

  /**
   * Allocates the larger of the old capacity plus bytesNeeded and twice the old capacity, then
   * copies in the bytes gathered so far, leaving the position at their end. Example: a 4096-byte
   * buffer asked for 5000 bytes becomes 9096 bytes; asked for 1000 bytes it becomes 8192.
   */
  private void expandFragmentationUnitBuffer(int bytesNeeded) {
    ByteBuffer oldBuffer = fragmentationUnitBuffer;
    fragmentationUnitBuffer = ByteBuffer.allocate(Math.max(oldBuffer.capacity()+bytesNeeded, oldBuffer.capacity()*2));
    oldBuffer.flip();
    fragmentationUnitBuffer.put(oldBuffer);
  }

  public AvcDecoder getAvcDecoder() {
    return avcDecoder;
  }

  /**
   * Forwards to the decoder, so setAvcDecoder must have been called first, as it must be for
   * close.
   */
  public void setMediaDescription(MediaDescription mediaDescription) {
    avcDecoder.setMediaDescription(mediaDescription);
  }

  public void close () throws IOException {
    avcDecoder.close();
  }

  public void setAvcDecoder(AvcDecoder avcDecoder) {
    this.avcDecoder = avcDecoder;
  }

  @Override
  public void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
    this.networkSubscriber = networkSubscriber;
  }

  @Override
  public SubscriberStatistics getNetworkSubscriber() {
    return networkSubscriber;
  }

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }
}
