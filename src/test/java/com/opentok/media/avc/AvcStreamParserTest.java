package com.opentok.media.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.net.LocalSocket;
import com.opentok.capture.VideoCaptureManager;
import com.opentok.stubs.Devices;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketException;
import java.nio.channels.Channel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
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
    readsParameterSetsThenFrames(new VideoCaptureManager(Camera.open()));
  }

  /** Each recording starts with a nine-byte free box, so its mdat box is not on a four-byte boundary. */
  @Test
  public void readsParameterSetsThenFramesAfterAnOddSizedBox() throws Exception {
    // The size field, 9, counts the eight-byte header and one content byte.
    byte[] freeBox = {0, 0, 0, 9, 'f', 'r', 'e', 'e', 0};
    // The box is read ahead of the recording's own bytes.
    readsParameterSetsThenFrames(captureReadThrough(in -> new SequenceInputStream(new ByteArrayInputStream(freeBox), in)));
  }

  /** The socket hands out five bytes a read: the mdat marker, the stsd box and length prefixes are cut. */
  @Test
  public void readsParameterSetsThenFramesArrivingInSmallPieces() throws Exception {
    readsParameterSetsThenFrames(captureReadThrough(in -> new FilterInputStream(in) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // InputStream allows fewer bytes than asked, so the parser has to gather across reads.
        return super.read(b, off, Math.min(len, 5));
      }
    }));
  }

  @Test
  public void reportsTheChannelClosedWhenTheSocketFails() throws Exception {
    VideoCaptureManager capture = captureReadThrough(in -> new FilterInputStream(in) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // Every read fails as a dropped connection would.
        throw new SocketException("Connection reset");
      }
    });
    CountDownLatch closed = new CountDownLatch(1);
    // Only construction happens before the wait, so building the parser starts its reading.
    AvcStreamParser parser = new AvcStreamParser(capture) {
      @Override
      public void onChannelClosed(Channel c) {
        closed.countDown();
      }
    };
    // The result is checked after close, so the socket is closed even when no report came.
    boolean reported = closed.await(5, TimeUnit.SECONDS);
    parser.close(); // closes the recording's socket too, which ends the recording
    assertTrue(reported);
  }

  private void readsParameterSetsThenFrames(VideoCaptureManager capture) throws Exception {
    AvcStreamParser parser = new AvcStreamParser(capture);
    LinkedBlockingQueue<Integer> nalUnitTypes = new LinkedBlockingQueue<>();
    // jcodec's muxer leaves zero where a phone writes "????" in the mdat header: empty units come first
    parser.setFrameListener(frame -> frame.length > 4 && nalUnitTypes.add(frame.data[frame.offset + 4] & 0x1f));
    // the first recording gives the SPS and PPS when it stops; the second one gives the frames
    assertEquals(5, (int) nalUnitTypes.poll(10, TimeUnit.SECONDS));
    // 0x67 and 0x68 hold types 7 and 8 in their low five bits: SPS and PPS.
    assertEquals(0x67, parser.getSps()[0]);
    assertEquals(0x68, parser.getPps()[0]);
    capture.stop();
    parser.close();
  }

  /** A capture manager whose reader socket hands out the recording through the given stream. */
  private static VideoCaptureManager captureReadThrough(UnaryOperator<InputStream> stream) throws IOException {
    return new VideoCaptureManager(Camera.open()) {
      @Override
      public LocalSocket getReaderSocket() {
        // Only the input stream comes from the real socket; the wrapper is a new LocalSocket.
        LocalSocket socket = super.getReaderSocket();
        return new LocalSocket() {
          @Override
          public InputStream getInputStream() throws IOException {
            // Each call wraps the real stream anew.
            return stream.apply(socket.getInputStream());
          }
        };
      }
    };
  }
}
