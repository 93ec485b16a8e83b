/*
 * Plays a 500 Hz microphone tone through JSpeexCodec: each 20 ms frame of 320 samples at 16 kHz is
 * read, encoded, pulled out as bytes and decoded, and the speaker shadow must then have played the
 * same frequency.
 */
package com.opentok.media.jspeex;

import static org.junit.Assert.assertEquals;

import com.opentok.media.AudioRenderer;
import com.opentok.sdp.SDPFactory;
import com.opentok.stubs.Devices;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Speaker.class)
public class JSpeexCodecTest {

    @Test
    public void encodesAndDecodesATone() throws Exception {
        JSpeexCodec codec = new JSpeexCodec();
        // The rtpmap line gives the codec 16 kHz and one channel, the microphone's rate.
        codec.setMediaDescription(SDPFactory.parseSessionDescription(
                "v=0\nm=audio 0 RTP/AVP 96\na=rtpmap:96 SPEEX/16000/1\n").getMediaDescriptions().get(0));
        Devices.Microphone microphone = new Devices.Microphone(500, 16000);
        ByteBuffer recorded = ByteBuffer.allocateDirect(640);
        short[] samples = new short[320];
        byte[] frame = new byte[100];
        Devices.Speaker.played.clear();
        for (int i = 0; i < 25; i++) {
            microphone.readInDirectBuffer(recorded, 640, true);
            // The direct buffer holds 640 bytes in the platform's byte order, so viewing it as
            // shorts yields the 320 samples.
            recorded.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            codec.encodeData(samples, 0, samples.length);
            codec.decodeData(frame, 0, codec.getEncodedData(frame, 0, frame.length));
        }
        // The pause lets the renderer play the decoded audio before it is stopped.
        Thread.sleep(700);
        AudioRenderer.defaultAudioRenderer().stop();
        assertEquals(500, Devices.Speaker.playedFrequency(16000), 25);
    }
}
