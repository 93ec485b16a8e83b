package com.opentok.media.avc;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import com.opentok.capture.VideoCaptureManager;
import com.opentok.stubs.Devices;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.VideoCamera.class, Devices.LocalServer.class,
    Devices.LocalConnection.class, Devices.VideoRecorder.class})
public class AvcStreamParserTest {
  @Test
  public void readsParameterSetsThenFramesFromTheRecordingSocket() throws Exception {
    VideoCaptureManager capture = new VideoCaptureManager(Camera.open());
    AvcStreamParser parser = new AvcStreamParser(capture);
    LinkedBlockingQueue<Integer> nalUnitTypes = new LinkedBlockingQueue<>();
    // jcodec's muxer leaves zero where a phone writes "????" in the mdat header: empty units come first
    parser.setFrameListener(frame -> frame.length > 4 && nalUnitTypes.add(frame.data[frame.offset + 4] & 0x1f));
    // the first recording gives the SPS and PPS when it stops; the second one gives the frames
    assertEquals(5, (int) nalUnitTypes.poll(10, TimeUnit.SECONDS));
    assertEquals(0x67, parser.getSps()[0]);
    assertEquals(0x68, parser.getPps()[0]);
    capture.stop();
    parser.close();
  }
}
