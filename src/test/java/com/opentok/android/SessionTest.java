/*
 * Runs the public Session, Publisher and Subscriber API under Robolectric against a local
 * ApiServer, RumorServer and MediaServer. The servers are started once for the class, and camera,
 * codec and speaker are replaced by Devices shadows. Before any test, Server and ClientLogger are
 * pointed at the ApiServer's base URL. Listener callbacks append short strings to events, and
 * await spins the main looper until a condition holds, so each test reads as a series of actions
 * and awaited strings. Other members of session s1 are made with rumorClient, which joins through
 * OpentokRumorClient alone.
 */
package com.opentok.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.Looper;

import com.galtavik.rumor.client.IOpentokRumorClientHandler;
import com.galtavik.rumor.client.OpentokRumorClient;
import com.opentok.clientevents.ClientLogger;
import com.opentok.impl.SubscriberImpl;
import com.opentok.media.h264dec.H264DecoderTestRunner;
import com.opentok.stubs.ApiServer;
import com.opentok.stubs.Devices;
import com.opentok.stubs.MediaServer;
import com.opentok.stubs.RumorServer;
import com.opentok.webservices.Server;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/** The SDK's jobs through Session, Publisher and Subscriber against the stand-ins on this machine. */
@RunWith(H264DecoderTestRunner.class)
@Config(shadows = { Devices.VideoCamera.class, Devices.AvcCodecList.class, Devices.AvcCodec.class, Devices.Speaker.class })
public class SessionTest {
	// Static, so one set of servers serves every test in the class. The ApiServer is built knowing
	// sessions s1 and s2.
	static ApiServer api;
	static RumorServer rumor;
	static MediaServer media;
	// An instance field, so JUnit's fresh instance per test gives each test an empty list.
	// Copy-on-write lets await scan the list while callbacks add to it.
	final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startStandIns() throws Exception {
		api = new ApiServer(0, "localhost", "s1", "s2");
		api.start();
		rumor = new RumorServer(RumorServer.DEFAULT_PORT);
		rumor.start();
		media = new MediaServer(MediaServer.DEFAULT_PORT);
		media.start();
		// Uses the base URL read back from the started ApiServer, so the SDK's web calls and
		// client-event posts both reach it.
		Server.setBaseURL(api.getBaseURL());
		ClientLogger.setBaseURL(api.getBaseURL());
	}

	@AfterClass
	public static void stopStandIns() throws Exception {
		api.stop();
		rumor.stop();
		media.stop();
	}

	/** Runs the main looper until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The 30-second limit covers the whole wait. Each pass runs every task queued on the main
		// looper, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	void awaitEvent(String event) throws InterruptedException {
		// contains matches any earlier entry, so an event already seen in this test satisfies a
		// later wait for the same string.
		await(() -> events.contains(event));
	}

	Session session(String sessionId) {
		return Session.newInstance(RuntimeEnvironment.getApplication(), sessionId, new Session.Listener() {
			public void onSessionConnected() { events.add("connected"); }
			public void onSessionDisconnected() { events.add("disconnected"); }
			public void onSessionReceivedStream(Stream stream) { events.add("received " + stream.getStreamId()); }
			public void onSessionDroppedStream(Stream stream) { events.add("dropped " + stream.getStreamId()); }
			// Error codes are recorded by name, as in "exception InvalidSessionId", which is what
			// connectFailures waits for.
			public void onSessionException(OpentokException e) { events.add("exception " + e.getErrorCode()); }
		});
	}

	Session connect() throws InterruptedException {
		Session session = session("s1");
		session.connect(api.issueToken("s1"));
		awaitEvent("connected");
		return session;
	}

	/** Another participant of session s1, through the Rumor client alone. */
	static OpentokRumorClient rumorClient(String connectionId) throws Exception {
		// Only callback names are kept; unlike in RumorSessionTest, whether the connect response
		// succeeded is not checked.
		final List<String> connected = new CopyOnWriteArrayList<String>();
		IOpentokRumorClientHandler handler = (IOpentokRumorClientHandler) Proxy.newProxyInstance(SessionTest.class.getClassLoader(),
				new Class<?>[] { IOpentokRumorClientHandler.class }, (proxy, method, args) -> {
					connected.add(method.getName());
					return null;
				});
		OpentokRumorClient client = new OpentokRumorClient(handler, Arrays.asList("localhost"), connectionId, "localhost");
		client.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
		client.setBindAddress("localhost");
		client.connectRumorClient();
		await(() -> connected.contains("onClientConnected"));
		OpentokRumorClient.SessionParameters params = new OpentokRumorClient.SessionParameters();
		params.sessionId = "s1";
		params.connectionId = connectionId;
		client.connectToSession(params);
		await(() -> connected.contains("opentokClientReceivedSessionConnectResponse"));
		return client;
	}

	Publisher publish(Session session, boolean video) throws InterruptedException {
		// The 500 and 16000 given to the microphone reappear in the speaker checks, where
		// playedFrequency(16000) must find 500 within 25.
		ShadowAudioRecord.setSource(new Devices.Microphone(500, 16000));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Publisher publisher = Publisher.newInstance(RuntimeEnvironment.getApplication());
		publisher.setListener(new Publisher.Listener() {
			public void onPublisherStreamingStarted() { events.add("publishing"); }
			public void onPublisherStreamingStopped() { events.add("stopped"); }
			public void onPublisherException(OpentokException e) { events.add("publisher exception " + e.getErrorCode()); }
			public void onPublisherChangedCamera(int index) { }
		});
		publisher.setPublishVideo(video);
		session.publish(publisher);
		awaitEvent("publishing");
		// A publisher's own stream is also announced to its session, so publish waits both for
		// streaming to start and for that announcement.
		awaitEvent("received " + publisher.getStreamId());
		return publisher;
	}

	Subscriber subscribe(Session session, String streamId) throws InterruptedException {
		// The subscriber is built from a stream id alone, not from a Stream object the session
		// reported.
		Subscriber subscriber = Subscriber.newInstance(RuntimeEnvironment.getApplication(),
				new com.opentok.impl.StreamImpl(streamId));
		subscriber.setListener(new Subscriber.Listener() {
			public void onSubscriberConnected(Subscriber s) { events.add("subscribed"); }
			public void onSubscriberException(Subscriber s, OpentokException e) { events.add("subscriber exception " + e.getErrorCode()); }
		});
		session.subscribe(subscriber);
		awaitEvent("subscribed");
		return subscriber;
	}

	@Test
	public void connectReportsTheStreamsAlreadyThereAndPostsClientEvents() throws Exception {
		OpentokRumorClient other = rumorClient("other");
		Map<String, Object> stream = new HashMap<String, Object>();
		stream.put("fullName", "Ann");
		stream.put("hasAudio", true);
		stream.put("hasVideo", true);
		// The stream exists before this session connects, so the session must report it as part of
		// connecting.
		other.createStream("other", "s1", "earlier", stream);
		Session session = connect();
		awaitEvent("received earlier");
		// Also waits until the ApiServer has received a client-event post carrying
		// action=ComponentLoaded.
		await(() -> api.posts.stream().anyMatch(post -> post.contains("ClientEvent") && post.contains("action=ComponentLoaded")));
		session.disconnect();
		awaitEvent("disconnected");
		other.terminate();
	}

	@Test
	public void connectFailures() throws Exception {
		// Three failures in turn: an unknown session with an s1 token, then s1 with an s2 token,
		// then a second s1 session while the first is connected. Each must end in its own error
		// code.
		session("unknown").connect(api.issueToken("s1"));
		awaitEvent("exception InvalidSessionId");
		session("s1").connect(api.issueToken("s2"));
		awaitEvent("exception AuthorizationFailure");
		Session session = connect();
		session("s1").connect(api.issueToken("s1"));
		awaitEvent("exception SessionRunning");
		session.disconnect();
		awaitEvent("disconnected");
	}

	@Test
	public void publishedStreamIsReceivedSubscribedDecodedAndDroppedOnUnpublish() throws Exception {
		Session session = connect();
		Publisher publisher = publish(session, true);
		String streamId = publisher.getStreamId();
		SubscriberImpl subscriber = (SubscriberImpl) subscribe(session, streamId);
		// The speaker's record is cleared so the checks below count only audio played from this
		// point on.
		Devices.Speaker.played.clear();
		// Width 320 and more than 50 played items show that video was decoded and audio reached
		// the speaker; the height of 240 is checked next.
		await(() -> subscriber.getStatistics().getVideoResolutionWidth() == 320 && Devices.Speaker.played.size() > 50);
		assertEquals(240, subscriber.getStatistics().getVideoResolutionHeight());
		assertEquals(500, Devices.Speaker.playedFrequency(16000), 25);
		session.unpublish(publisher);
		awaitEvent("stopped");
		awaitEvent("dropped " + streamId);
		// Dropping the stream also detaches the subscriber from the session.
		assertNull(subscriber.getSession());
		session.disconnect();
		awaitEvent("disconnected");
	}

	@Test
	public void disconnectDestroysPublishersAndSubscribers() throws Exception {
		Session session = connect();
		Publisher publisher = publish(session, true);
		Subscriber subscriber = subscribe(session, publisher.getStreamId());
		session.disconnect();
		awaitEvent("disconnected");
		// A disconnect alone must stop the publisher and detach both the publisher and the
		// subscriber.
		assertTrue(events.contains("stopped"));
		assertNull(publisher.getSession());
		assertNull(subscriber.getSession());
	}

	@Test
	public void withVideoOffThePlaceholderIsSent() throws Exception {
		Session session = connect();
		Publisher publisher = publish(session, false);
		SubscriberImpl subscriber = (SubscriberImpl) subscribe(session, publisher.getStreamId());
		// Even with video off, the subscriber still decodes 320-wide frames.
		await(() -> subscriber.getStatistics().getVideoResolutionWidth() == 320);
		session.disconnect();
		awaitEvent("disconnected");
	}

	@Test
	public void withAudioOffSilenceIsSentAndWithItBackOnTheTone() throws Exception {
		Session session = connect();
		Publisher publisher = publish(session, true);
		subscribe(session, publisher.getStreamId());
		Devices.Speaker.played.clear();
		await(() -> Devices.Speaker.played.size() > 50);
		publisher.setPublishAudio(false);
		// The one-second sleep lets audio already in flight reach the speaker before the list is
		// cleared, so the next 50 items come after the switch.
		Thread.sleep(1000);
		Devices.Speaker.played.clear();
		await(() -> Devices.Speaker.played.size() > 50);
		// While audio is off, the measured frequency must be exactly 0.
		assertEquals(0, Devices.Speaker.playedFrequency(16000), 0);
		publisher.setPublishAudio(true);
		Thread.sleep(1000);
		Devices.Speaker.played.clear();
		await(() -> Devices.Speaker.played.size() > 50);
		assertEquals(500, Devices.Speaker.playedFrequency(16000), 25);
		session.disconnect();
		awaitEvent("disconnected");
	}

	@Test
	public void forceDisconnect() throws Exception {
		Session session = connect();
		OpentokRumorClient moderator = rumorClient("moderator");
		// The moderator names this session's connection id as SessionImpl reports it. The
		// disconnected event then comes from the server's action, not from session.disconnect.
		moderator.forceDisconnect("moderator", "s1", ((com.opentok.impl.SessionImpl) session).getConnectionId());
		awaitEvent("disconnected");
		moderator.terminate();
	}
}
