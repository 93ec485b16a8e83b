package com.opentok.media;

import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import com.opentok.stubs.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.VideoCamera.class, Devices.AvcCodecList.class})
public class AndroidPipelineConfiguratorTest {
  @Test
  public void blacklistedCombinationsAreSkipped() {
    Camera camera = Camera.open();
    AndroidPipelineConfigurator.Config config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    assertEquals(ImageFormat.NV21, config.cameraFormat);
    assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, config.encoderColorFormat);

    ShadowBuild.setManufacturer("samsung");
    ShadowBuild.setModel("GT-I9300"); // neither NV21 nor greyscale
    config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    assertEquals(ImageFormat.YV12, config.cameraFormat);
    assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, config.encoderColorFormat);

    ShadowBuild.setManufacturer("LGE");
    ShadowBuild.setModel("Nexus 4"); // no NV21
    config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
    assertEquals(PixelTranslators.AnyYUVToGreyscaleTranslator.class, config.pixelTranslator.getClass());
  }
}
