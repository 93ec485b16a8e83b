/*
 * Encodes a 64x48 picture, red on the left half and blue on the right, with jcodec's H.264
 * encoder, splits the stream into NAL units and decodes them with H264Decoder, then checks the
 * RGBA frame's size and two sampled pixels; a second test only closes the phone decoder before it
 * has parameter sets.
 */
package com.opentok.media.h264dec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.opentok.media.avc.AndroidAvcDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

public class H264DecoderTest {
  @Test
  public void decodesRedAndBlueHalvesToRgba() {
    Picture picture = Picture.create(64, 48, ColorSpace.YUV420);
    for (int i = 0; i < 64 * 48; i++) picture.getPlaneData(0)[i] = i % 64 < 32 ? 81 : 41; // BT.601 red | blue
    // The chroma planes are a quarter the size, 32x24, so columns 0 to 15 of each chroma row lie
    // under the red half.
    for (int i = 0; i < 32 * 24; i++) {
      picture.getPlaneData(1)[i] = i % 32 < 16 ? 90 : 240;
      picture.getPlaneData(2)[i] = i % 32 < 16 ? 240 : 110;
    }
    H264Decoder decoder = new H264Decoder();
    // Each unit is copied one byte in, leaving byte 0 unused, so decodeFrame is driven with offset
    // 1; the first two units serve as SPS and PPS and the third as the slice.
    byte[][] nals = H264Utils.splitFrame(new H264Encoder().encodeFrame(picture, ByteBuffer.allocate(65536))).stream()
        .map(nal -> { byte[] b = new byte[nal.remaining() + 1]; nal.get(b, 1, b.length - 1); return b; }).toArray(byte[][]::new);
    decoder.setSpsPps(Arrays.copyOfRange(nals[0], 1, nals[0].length), Arrays.copyOfRange(nals[1], 1, nals[1].length));
    assertTrue(decoder.decodeFrame(nals[2], 1, nals[2].length - 1));
    assertEquals(64, decoder.getNextFrameWidth());
    assertEquals(48, decoder.getNextFrameHeight());
    byte[] pixels = decoder.getNextFrame();
    assertEquals(64 * 48 * 4, pixels.length);
    // The red pixel, row 20 column 10, starts at byte (20*64+10)*4 = 5160.
    int red = (20 * 64 + 10) * 4, blue = (20 * 64 + 50) * 4; // bytes R, G, B, A
    assertTrue((pixels[red] & 255) > 240 && (pixels[red + 1] & 255) < 16 && (pixels[red + 2] & 255) < 16 && pixels[red + 3] == -1);
    assertTrue((pixels[blue] & 255) < 16 && (pixels[blue + 1] & 255) < 16 && (pixels[blue + 2] & 255) > 240 && pixels[blue + 3] == -1);
    assertNull(decoder.getNextFrame());
    decoder.close();
  }

  @Test
  public void phoneDecoderClosesBeforeItHasItsParameterSets() {
    new AndroidAvcDecoder(null).close();
  }
}
