/*
 * Runs 30 frames of a 440 Hz tone through three Speex codec instances, one encoding, one decoding
 * and one used as a jitter buffer, and counts the frames in which a Goertzel detector still finds
 * the tone.
 */
package com.opentok.media.jnispeex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JniSpeexCodecTest {
  /** Whether the samples (16 kHz) hold a loud 440 Hz tone, by Goertzel power against 1 kHz. */
  private static boolean isTone(short[] samples) {
    double[] power = new double[2];
    for (int k = 0; k < 2; k++) {
      // c is the Goertzel coefficient; at 440 Hz and 16 kHz it is 2cos(0.1728), about 1.970.
      double c = 2 * Math.cos(2 * Math.PI * (k == 0 ? 440 : 1000) / 16000), s1 = 0, s2 = 0;
      for (short x : samples) {
        double s0 = x + c * s1 - s2;
        s2 = s1;
        s1 = s0;
      }
      power[k] = s1 * s1 + s2 * s2 - c * s1 * s2;
    }
    return power[0] > 1e11 && power[0] > 100 * power[1];
  }

  @Test
  public void toneSurvivesEncodeDecodeAndJitterBuffer() {
    JniSpeexCodec encoder = new JniSpeexCodec(), decoder = new JniSpeexCodec(), jitter = new JniSpeexCodec();
    short[] in = new short[320], decoded = new short[320], polled = new short[320];
    int tones = 0;
    for (int f = 0; f < 30; f++) {
      for (int i = 0; i < 320; i++) in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
      byte[] frame = new byte[42];
      assertEquals(42, encoder.encodeFrame(in, frame));
      assertEquals(320, decoder.decodeFrame(frame, decoded));
      assertTrue(jitter.offerFrame(frame, f * 320L, f));
      // Decoded frames 0 to 2 are not counted, so at most 27 + 30 = 57 tone frames are possible
      // and the check below needs more than 45.
      tones += (f > 2 && isTone(decoded) ? 1 : 0) + (jitter.pollFrame(polled) == 320 && isTone(polled) ? 1 : 0);
    }
    assertTrue("tone frames: " + tones, tones > 45);
    assertTrue(encoder.close() && !encoder.close());
  }
}
