/*
 * Connects to a session when created, taking the session id, token and publisher name from the
 * launching Intent, and disconnects it when destroyed. Every session, publisher and subscriber
 * callback goes through log, which appends to events and writes to logcat, so a host can poll
 * events to follow progress. Publishing starts only from onSessionConnected, and each received
 * stream from another connection gets a Subscriber whose view is appended after the publisher's in
 * the single LinearLayout.
 */
package com.opentok.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.opentok.android.OpentokException;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's example: connects a session, publishes the camera and microphone showing the
 * publisher's view, and subscribes to every other stream it receives, showing its view.
 */
public class ExampleActivity extends Activity implements Session.Listener, Publisher.Listener, Subscriber.Listener {
    /**
     * Intent extra keys read in onCreate and onSessionConnected; a missing extra reads as null.
     */
    public static final String SESSION_ID = "sessionId";
    public static final String TOKEN = "token";
    public static final String NAME = "name";

    /** What the listeners saw, in order. */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Created in onCreate and dereferenced in onDestroy and the stream callbacks, so onCreate must
     * have run first.
     */
    private Session session;
    private Publisher publisher;
    /**
     * Holds the publisher's view first, then one view per subscribed stream in the order streams
     * arrived.
     */
    private LinearLayout views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new LinearLayout(this);
        setContentView(views);
        // The activity is the session's listener, so a successful connect leads to
        // onSessionConnected and from there to publishing.
        session = Session.newInstance(this, getIntent().getStringExtra(SESSION_ID), this);
        session.connect(getIntent().getStringExtra(TOKEN));
    }

    @Override
    protected void onDestroy() {
        // The host waits for the "session disconnected" event that follows this call after it
        // destroys the activity.
        session.disconnect();
        super.onDestroy();
    }

    private void log(String event) {
        // events is a copy-on-write list, so a host thread can read it while callbacks append.
        events.add(event);
        Log.i("opentok-example", event);
    }

    @Override
    public void onSessionConnected() {
        log("session connected");
        // The publisher is built here rather than in onCreate so it is published only once the
        // session reports it is connected.
        publisher = Publisher.newInstance(this);
        publisher.setName(getIntent().getStringExtra(NAME));
        publisher.setListener(this);
        views.addView(publisher.getView());
        session.publish(publisher);
    }

    @Override
    public void onSessionDisconnected() {
        log("session disconnected");
    }

    @Override
    public void onSessionReceivedStream(Stream stream) {
        log("stream received: " + stream.getName() + " " + stream.getStreamId());
        // A stream on this session's own connection is the local publisher's; it is logged but not
        // subscribed, so a participant does not render itself.
        if (stream.getConnection().equals(session.getConnection())) {
            return;
        }
        // Each remote stream gets its own Subscriber, whose view is added before subscribing.
        Subscriber subscriber = Subscriber.newInstance(this, stream);
        subscriber.setListener(this);
        views.addView(subscriber.getView());
        session.subscribe(subscriber);
    }

    @Override
    public void onSessionDroppedStream(Stream stream) {
        log("stream dropped: " + stream.getStreamId());
    }

    @Override
    public void onSessionException(OpentokException exception) {
        log("session exception: " + exception.getMessage());
    }

    @Override
    public void onPublisherStreamingStarted() {
        // publisher is set in onSessionConnected, which runs before the publisher can start
        // streaming.
        log("publisher streaming started: " + publisher.getStreamId());
    }

    @Override
    public void onPublisherStreamingStopped() {
        log("publisher streaming stopped");
    }

    @Override
    public void onPublisherException(OpentokException exception) {
        log("publisher exception: " + exception.getMessage());
    }

    @Override
    public void onPublisherChangedCamera(int index) {
        log("publisher changed camera: " + index);
    }

    @Override
    public void onSubscriberConnected(Subscriber subscriber) {
        log("subscriber connected: " + subscriber.getStream().getName());
    }

    @Override
    public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
        log("subscriber exception: " + exception.getMessage());
    }
}
