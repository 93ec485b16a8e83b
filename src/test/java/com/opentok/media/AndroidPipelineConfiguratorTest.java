/*
 * Checks media pipeline parts on Robolectric with camera and AVC codec shadows. It covers how
 * AndroidPipelineConfigurator picks a camera format, an encoder color format and a pixel
 * translator for the current build, and how a translator lays a YV12 frame into a larger encoder
 * buffer. It also checks that AndroidAvcEncoder gives fresh parameter sets after a restart, and
 * that AndroidSurfaceRenderer fits a frame to the surface.
 */
package com.opentok.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import com.opentok.media.avc.AndroidAvcEncoder;
import com.opentok.stat.PublisherStatistics;
import com.opentok.stubs.Devices;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.VideoCamera.class, Devices.AvcCodecList.class, Devices.AvcCodec.class})
public class AndroidPipelineConfiguratorTest {
  @Test
  public void blacklistedCombinationsAreSkipped() {
    Camera camera = Camera.open();
    // With the default build, the configurator settles on NV21 from the camera and semi-planar
    // input to the encoder.
    AndroidPipelineConfigurator.Config config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    assertEquals(ImageFormat.NV21, config.cameraFormat);
    assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, config.encoderColorFormat);

    // Setting the manufacturer and model through ShadowBuild makes the next detection skip the
    // combinations barred for that device.
    ShadowBuild.setManufacturer("samsung");
    ShadowBuild.setModel("GT-I9300"); // neither NV21 nor greyscale
    config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    assertEquals(ImageFormat.YV12, config.cameraFormat);
    assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, config.encoderColorFormat);

    ShadowBuild.setManufacturer("LGE");
    ShadowBuild.setModel("Nexus 4"); // no NV21
    config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    // For this device the configurator ends with AnyYUVToGreyscaleTranslator as the pixel
    // translator.
    assertEquals(PixelTranslators.AnyYUVToGreyscaleTranslator.class, config.pixelTranslator.getClass());
  }

  @Test
  public void translatorsFitFramesIntoEncoderBuffers() {
    // a 4x4 YV12 frame: luma, the V plane (1..4), the U plane (11..14); the codec's buffer is larger
    byte[] frame = new byte[24];
    // Bytes 16 to 19 hold V (1 to 4) and bytes 20 to 23 hold U (11 to 14); the 16 luma bytes stay
    // zero.
    for (int i = 0; i < 4; i++) {
      frame[16 + i] = (byte) (1 + i);
      frame[20 + i] = (byte) (11 + i);
    }
    ByteBuffer buffer = ByteBuffer.allocate(32);
    PixelTranslators.getPixelTranslator(ImageFormat.YV12, CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
        .copyToByteBuffer(buffer, frame);
    // 16 luma bytes plus 8 chroma bytes leave the position at 24, not at the buffer's 32.
    assertEquals(24, buffer.position());
    // Chroma is interleaved U then V after the luma: 11,1 then 12,2 then 13,3 then 14,4.
    assertArrayEquals(new byte[] {11, 1, 12, 2, 13, 3, 14, 4}, Arrays.copyOfRange(buffer.array(), 16, 24));
    // NV16 is 4:2:2: no translator, so the configurator passes over it
    assertNull(PixelTranslators.getPixelTranslator(ImageFormat.NV16, CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
  }

  @Test
  public void encoderGivesTheNewCodecsParameterSetsAfterARestart() throws Exception {
    // The encoder uses the configuration detected for the shadow camera.
    AndroidAvcEncoder encoder = new AndroidAvcEncoder(AndroidPipelineConfigurator.detectWorkableConfiguration(Camera.open()));
    encoder.setNetworkPublisher(new PublisherStatistics());
    List<String> output = new ArrayList<>();
    encoder.setParameterSetsListener((sps, pps) -> output.add("parameter sets"));
    // Skips a four-byte prefix and masks the low five bits of the NAL header, which is the H.264
    // NAL unit type; 5 is an IDR slice.
    encoder.setFrameListener(frame -> output.add("nal unit " + (frame.data[frame.offset + 4] & 0x1f)));
    encoder.start();
    // 320 * 240 * 3 / 2 = 115200 bytes, one 320x240 frame in a 4:2:0 layout.
    encoder.offerEncoder(new byte[320 * 240 * 3 / 2]);
    encoder.restart();
    encoder.offerEncoder(new byte[320 * 240 * 3 / 2]);
    encoder.close();
    // Both before and after the restart, parameter sets must come before the first IDR unit.
    assertEquals(Arrays.asList("parameter sets", "nal unit 5", "parameter sets", "nal unit 5"), output);
  }

  @Test
  public void rendererDrawsAFrameTurnedOnItsSideWhole() {
    Canvas[] canvas = new Canvas[1];
    // The holder's surface is 320x320, and each lockCanvas returns a new canvas, so canvas[0] ends
    // up holding the last one drawn.
    AndroidSurfaceRenderer renderer = new AndroidSurfaceRenderer(new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas() {
        return canvas[0] = new Canvas();
      }

      @Override
      public Rect getSurfaceFrame() {
        return new Rect(0, 0, 320, 320);
      }
    });
    renderer.drawPixels(new byte[320 * 240 * 4], 320, 240);
    // This frame is 240 wide and 320 tall. Scaled to fill the 320 height, it stays 240 wide and is
    // centred at (320 - 240) / 2 = 40 from the left.
    renderer.drawPixels(new byte[320 * 240 * 4], 240, 320);
    String drawn = shadowOf(canvas[0]).getDescription();
    assertTrue(drawn, drawn.contains(" at (40,0) with height=320 and width=240"));
  }
}
