/*
 * Runs one participant of the example as a Robolectric test. It fetches a token over HTTP from the
 * API base, points Server and ClientLogger at that base, installs a microphone tone and a camera,
 * then builds ExampleActivity with the session id, token and name in its Intent. The main looper
 * is pumped by hand, printing each new entry of the activity's events. Afterwards it reports what
 * was rendered, tears the activity down and pumps again until "session disconnected" appears or
 * ten seconds pass.
 */
package com.opentok.example;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.opentok.clientevents.ClientLogger;
import com.opentok.media.h264dec.H264DecoderTestRunner;
import com.opentok.stubs.Devices;
import com.opentok.stubs.StandIns;
import com.opentok.webservices.Server;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part for one participant of the example: runs ExampleActivity under Robolectric with
 * the device stand-ins, against the stand-ins started by StandIns, for a bounded time, prints what
 * its listeners saw and what its subscribers rendered, then disconnects. System properties:
 * example.name, example.api (http://localhost:8089), example.session, example.seconds (20),
 * example.tone (the microphone's tone in Hz, 440).
 */
@RunWith(H264DecoderTestRunner.class)
@Config(shadows = { Devices.VideoCamera.class, Devices.AvcCodecList.class, Devices.AvcCodec.class,
        Devices.Speaker.class, Devices.Screen.class })
public class ExampleLauncher {
    // Prefixes every printed line so the output of several participants can be told apart.
    private String name;
    // Index of the next events entry to print; kept across both pump calls so no event is printed
    // twice.
    private int printed;

    @Test
    public void runParticipant() throws Exception {
        name = System.getProperty("example.name", "participant");
        String api = System.getProperty("example.api", "http://localhost:8089");
        String sessionId = System.getProperty("example.session", StandIns.DEFAULT_SESSION);
        Server.setBaseURL(api);
        ClientLogger.setBaseURL(api);
        String token;
        // The token is the whole response body of GET {api}/session/{sessionId}/token, decoded as
        // UTF-8.
        try (InputStream in = new URL(api + "/session/" + sessionId + "/token").openStream()) {
            token = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The 16000 here is the same sample rate later passed to Speaker.playedFrequency.
        ShadowAudioRecord.setSource(new Devices.Microphone(Integer.getInteger("example.tone", 440), 16000));
        // Registers camera 0 so that Camera.open(0) in the publisher finds a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.SESSION_ID, sessionId)
                .putExtra(ExampleActivity.TOKEN, token)
                .putExtra(ExampleActivity.NAME, name);
        // setup() drives the activity through create, start and resume, so onCreate has already
        // created and connected the session.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        // until is null and events holds only strings, so this pump runs the full time: with the
        // default 20, that is 20 × 1000 = 20000 ms.
        pump(activity, Long.getLong("example.seconds", 20) * 1000, null);

        long samples = 0;
        // Total samples is the sum of the lengths of every played block.
        for (short[] block : Devices.Speaker.played) {
            samples += block.length;
        }
        print(String.format("video frames rendered: %d, audio samples rendered: %d (tone %.0f Hz)",
                Devices.Screen.framesPosted.get(), samples, Devices.Speaker.playedFrequency(16000)));
        // destroy() reaches onDestroy, which disconnects the session.
        controller.pause().stop().destroy();
        pump(activity, 10000, "session disconnected");
    }

    /** Runs the main looper for at most millis, printing each event as it comes, until until is seen. */
    private void pump(ExampleActivity activity, long millis, String until) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Stops when the time is up or as soon as until appears in events.
        while (System.currentTimeMillis() < end && !activity.events.contains(until)) {
            // Runs the tasks queued on the main looper so callbacks posted there are delivered.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            while (printed < activity.events.size()) {
                print(activity.events.get(printed++));
            }
            // Sleeps 20 ms between rounds so work on other threads can post new tasks.
            Thread.sleep(20);
        }
    }

    private void print(String line) {
        System.out.println("[" + name + "] " + line);
    }
}
