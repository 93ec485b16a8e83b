/*
 * Tests the H.264 RTP path: a camera preview frame is encoded by the phone encoder, packetized,
 * depacketized and decoded by both the software and the phone decoder, whose luma must match the
 * camera's; a second test checks how NAL units become single packets or FU-A fragments and are
 * joined again, also after a lost end fragment.
 */
package com.opentok.rtp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import com.opentok.media.AndroidPipelineConfigurator;
import com.opentok.media.EncodedFrameListener.EncodedFrame;
import com.opentok.media.avc.AndroidAvcDecoder;
import com.opentok.media.avc.AndroidAvcEncoder;
import com.opentok.media.avc.AvcDecoder;
import com.opentok.media.avc.AvcSoftDecoder;
import com.opentok.media.h264dec.H264DecoderTestRunner;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;
import com.opentok.sdp.SDPFactory;
import com.opentok.stat.PublisherStatistics;
import com.opentok.stubs.Devices;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(H264DecoderTestRunner.class)
@Config(shadows = {Devices.VideoCamera.class, Devices.AvcCodecList.class, Devices.AvcCodec.class})
public class AvcRtpTest {
  // Keeps data packets in arrival order and ignores other packet types and the completion handler,
  // so tests can replay them later.
  static class Collector implements RtpConsumer {
    final List<RtpDataPacket> packets = new ArrayList<>();
    public void consumeRtpPacket(RtpPacket packet, CompletionHandler handler) {
      if (packet instanceof RtpDataPacket) packets.add((RtpDataPacket) packet);
    }
    public void consumeRtpPackets(List<RtpPacket> packets, CompletionHandler handler) {
      packets.forEach(packet -> consumeRtpPacket(packet, handler));
    }
    public void setMediaDescription(MediaDescription description) {}
    public void close() {}
  }

  static AvcPacketizer packetizer(Collector collector) {
    AvcPacketizer packetizer = new AvcPacketizer();
    packetizer.setNetworkPublisher(new PublisherStatistics());
    packetizer.setRtpConsumer(collector);
    return packetizer;
  }

  @Test
  public void cameraFrameComesThroughEncoderAndRtpIntoBothDecoders() throws Exception {
    Camera camera = Camera.open();
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewSize(320, 240);
    // The preview format is the one the configurator picks for this camera, so the encoder built
    // from the same config reads frames in that layout.
    AndroidPipelineConfigurator.Config config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    parameters.setPreviewFormat(config.cameraFormat);
    camera.setParameters(parameters);
    LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    camera.setPreviewCallback((data, c) -> frames.add(data));
    camera.startPreview();
    byte[] frame = frames.poll(5, TimeUnit.SECONDS);
    camera.release();

    AndroidAvcEncoder encoder = new AndroidAvcEncoder(config);
    encoder.setNetworkPublisher(new PublisherStatistics());
    StringBuilder fmtp = new StringBuilder("a=fmtp:97 packetization-mode=1;sprop-parameter-sets=");
    // The listener appends the Base64 SPS and PPS to the fmtp line, so the SDP parsed below
    // carries the parameter sets.
    encoder.setParameterSetsListener((sps, pps) -> fmtp.append(Base64.getEncoder().encodeToString(sps) + ","
        + Base64.getEncoder().encodeToString(pps)));
    Collector collector = new Collector();
    encoder.setFrameListener(packetizer(collector));
    encoder.start();
    encoder.offerEncoder(frame);
    MediaDescription video = SDPFactory.parseSessionDescription("v=0\r\nm=video 0 RTP/AVP 97\r\n" + fmtp)
        .getMediaDescriptions().get(0);

    for (AvcDecoder decoder : new AvcDecoder[] {new AvcSoftDecoder(), new AndroidAvcDecoder(null)}) {
      decoder.setMediaDescription(video);
      AvcDepacketizer depacketizer = new AvcDepacketizer();
      depacketizer.setAvcDecoder(decoder);
      // Each decoder gets its own depacketizer fed the same recorded packets, so both decode the
      // same bitstream.
      collector.packets.forEach(packet -> depacketizer.consumeRtpPacket(packet, null));
      AvcDecoder.DecoderOutput picture = decoder.pollDecoder();
      assertEquals(320, picture.width);
      assertEquals(240, picture.height);
      // For YUV 4:2:0 the buffer is 320*240*3/2 = 115200 bytes, and integer division by 76800
      // gives 1, so index i is the luma sample; RGBA gives 4 and compares the red byte.
      int bytesPerPixel = picture.pixelData.length / (320 * 240); // RGBA, or YUV 4:2:0 with the luma first
      for (int i : new int[] {60 * 320 + 80, 60 * 320 + 240, 180 * 320 + 80, 180 * 320 + 240})
        assertEquals(frame[i] & 255, picture.pixelData[i * bytesPerPixel] & 255, 30);
    }
  }

  @Test
  public void nalUnitsUpTo1400BytesGoInOnePacketLargerOnesAsFuA() {
    Collector collector = new Collector();
    AvcPacketizer packetizer = packetizer(collector);
    List<byte[]> joined = new ArrayList<>();
    AvcDepacketizer depacketizer = new AvcDepacketizer();
    depacketizer.setAvcDecoder(new AvcSoftDecoder() {
      @Override
      public void offerDecoder(DecoderInput input) {
        joined.add(Arrays.copyOfRange(input.data, input.offset, input.offset + input.length));
      }
    });
    byte[][] nals = {new byte[1400], new byte[3000]};
    for (byte[] nal : nals) {
      for (int i = 0; i < nal.length; i++) nal[i] = (byte) i;
      nal[0] = 0x65; // IDR slice, nal_ref_idc 3
      // Each frame given to the packetizer is the unit behind a four-byte big-endian length,
      // ByteBuffer's default order.
      byte[] frame = ByteBuffer.allocate(4 + nal.length).putInt(nal.length).put(nal).array();
      packetizer.onFrameReceived(new EncodedFrame(frame, 0, frame.length));
    }
    // 1 packet, then 2999 bytes after the NAL header in fragments of 1398, 1398 and 203
    int[][] expected = {{1400, 0x65, 0x00, 1}, {1400, 0x7c, 0x85, 0}, {1400, 0x7c, 0x05, 0}, {205, 0x7c, 0x45, 1}};
    // Each row is payload length, first and second payload byte and marker bit: 0x7c is the FU-A
    // indicator (NRI 3, type 28), and 0x85, 0x05, 0x45 are FU headers for start, middle and end
    // with type 5, each fragment adding 2 bytes.
    assertEquals(expected.length, collector.packets.size());
    for (int i = 0; i < expected.length; i++) {
      RtpDataPacket packet = collector.packets.get(i);
      byte[] data = packet.getData();
      // data[offset - 11] is the second byte of the 12-byte RTP header, where the marker bit sits,
      // as long as the packet has no CSRCs.
      int offset = packet.getPayloadOffset();
      assertArrayEquals(expected[i], new int[] {packet.getPayloadLength(), data[offset] & 255,
          i > 0 ? data[offset + 1] & 255 : 0, (data[offset - 11] & 0x80) >> 7}); // marker bit
      depacketizer.consumeRtpPacket(packet, null);
    }
    assertArrayEquals(nals, joined.toArray());
    // the end fragment is lost: the next start fragment begins the unit anew
    collector.packets.subList(1, 3).forEach(packet -> depacketizer.consumeRtpPacket(packet, null));
    // The first replay stops after the middle fragment, so only this full replay can add a third
    // unit to joined.
    collector.packets.subList(1, 4).forEach(packet -> depacketizer.consumeRtpPacket(packet, null));
    assertArrayEquals(nals[1], joined.get(2));
  }
}
