/*
 * Sends a 500 Hz microphone tone through the whole audio path: capture encodes with native Speex,
 * the packetizer makes RTP packets, the depacketizer hands them to a renderer decoding with its
 * own codec, and the speaker shadow records what plays.
 */
package com.opentok.rtp.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opentok.capture.AndroidAudioCaptureManager;
import com.opentok.media.AndroidAudioRenderer;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.stat.PublisherStatistics;
import com.opentok.stat.SubscriberStatistics;
import com.opentok.stubs.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Speaker.class)
public class SpeexPacketizerTest {

    @Test
    public void toneFromTheMicrophoneComesOutOfTheSpeakerThroughRtp() throws Exception {
        // Robolectric's AudioRecord shadow reads from this stub, so the capture manager records
        // the tone.
        ShadowAudioRecord.setSource(new Devices.Microphone(500, 16000));
        Devices.Speaker.played.clear();
        AndroidAudioRenderer renderer = new AndroidAudioRenderer();
        renderer.configureInputFormat(16000, 1, 16);
        renderer.setCodec(new SpeexNativeCodec());
        // The chain is built from the speaker end back towards the microphone, so every stage has
        // its consumer before capture.start produces data.
        renderer.start();
        SpeexDepacketizer depacketizer = new SpeexDepacketizer();
        depacketizer.setRenderer(renderer);
        SubscriberStatistics received = new SubscriberStatistics();
        depacketizer.setNetworkSubscriber(received);
        PublisherStatistics sent = new PublisherStatistics();
        SpeexPacketizer packetizer = new SpeexPacketizer(sent);
        packetizer.setRtpConsumer(depacketizer);
        AndroidAudioCaptureManager capture = new AndroidAudioCaptureManager(new SpeexNativeCodec());
        capture.setPublisherStatistics(sent);
        capture.setEncodedFrameListener(packetizer);
        capture.start();
        Thread.sleep(1500);
        capture.release();
        renderer.release();
        assertEquals(500, Devices.Speaker.playedFrequency(16000), 25);
        // A positive received bit rate shows the packets reached the depacketizer's statistics.
        assertTrue(received.getInAudioBitsPerSecondEMA() > 0);
    }
}
