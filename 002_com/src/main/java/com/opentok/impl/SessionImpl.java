/*
 * Runs one session: it drives the connect handshake with the signalling client, turns the client's
 * callbacks into listener events run on a worker executor, and keeps track of the session's
 * streams, publishers and subscribers. When the transport comes up, onClientConnected sends the
 * session parameters. A successful connect response leads to a session-state request, and the
 * state reply marks the session connected and announces each stream not already known. Later
 * stream-created and stream-destroyed events keep activeStreamIds in step with the server.
 * Publishers and subscribers are registered when they are created here and removed through
 * publisherWillClose and subscriberWillClose.
 */
package com.opentok.impl;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;
import com.opentok.api.SessionInfo;
import com.opentok.clientevents.ClientLogger;
import com.opentok.runtime.Workers;
import com.galtavik.rumor.client.IOpentokRumorClient;
import com.galtavik.rumor.client.IOpentokRumorClientHandler;
import com.galtavik.rumor.client.SessionState;
import com.galtavik.rumor.client.StreamDescription;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Reports itself to ClientLogger under the widget type "Controller", with uptime counted from
 * construction.
 */
public class SessionImpl extends Session implements ClientLogger.Reportable {
    /**
     * A random UUID set once in the constructor and returned by getInstanceId.
     */
    protected String instanceId;
    /**
     * Wall-clock time at construction, which getUptimeMillis subtracts from now; built at 1000 ms
     * and queried at 4500 ms, the uptime is 3500 ms.
     */
    private long constructorTime;

    @Override
    public SessionImpl getSessionImpl() {
        return this;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * A session is not bound to one stream, so it reports null here.
     */
    @Override
    public String getStreamId() {
        return null;
    }

    @Override
    public String getMediaHostname() {
        return sessionInfo.mediaServerHostname;
    }

    @Override
    public long getUptimeMillis() {
        return System.currentTimeMillis() - constructorTime;
    }

    @Override
    public String getWidgetType() {
        return "Controller";
    }

    /**
     * The listener may be null, because every delegate callback checks it inside the task it
     * submits.
     */
    public SessionImpl(String sessionId, String token, String apiKey, Session.Listener listener) {
        super(sessionId, token, apiKey);

        rumorClientHandler = new RumorClientHandler();


        this.instanceId = UUID.randomUUID().toString();
        this.constructorTime = System.currentTimeMillis();

        // Each callback is submitted to the shared executor, so the handler's thread returns at
        // once and the caller's listener runs on a worker. The stream and exception parameters are
        // final so the submitted tasks can capture them.
        this.listenerDelegate = new Session.Listener() {

            @Override
            public void onSessionConnected() {
                Workers.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSessionConnected();
                        }
                    }
                });

            }

            @Override
            public void onSessionDisconnected() {
                Workers.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSessionDisconnected();
                        }
                    }
                });
            }

            @Override
            public void onSessionDidReceiveStream(final Stream stream) {
                Workers.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSessionDidReceiveStream(stream);
                        }
                    }
                });
            }

            @Override
            public void onSessionDidDropStream(final Stream stream) {
                Workers.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSessionDidDropStream(stream);
                        }
                    }
                });
            }


            @Override
            public void onSessionError(final Exception cause) {
                Workers.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSessionError(cause);
                        }
                    }
                });
            }
        };
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public SessionInfo getSessionInfo() {
        return this.sessionInfo;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getToken() {
        return this.token;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Returns null if building the publisher throws IOException, and reports the error through the
     * delegate in that case. Only a publisher that was built successfully is added to
     * activePublishers.
     */
    @Override
    public Publisher createPublisher(Camera camera, SurfaceHolder surfaceHolder) {
        PublisherImpl publisherImpl = null;

        try {
            publisherImpl = new PublisherImpl(this, camera, surfaceHolder);
            activePublishers.add(publisherImpl);
        } catch (IOException e) {
            e.printStackTrace();
            listenerDelegate.onSessionError(e);
        }

        return publisherImpl;
    }

    /**
     * The subscriber is stored under its stream, the same key that subscriberWillClose removes and
     * the stream-destroyed handler looks up.
     */
    @Override
    public Subscriber createSubscriber(SurfaceView subscriberView, Stream stream) {
        SubscriberImpl sub = new SubscriberImpl(subscriberView, this, stream);
        activeSubscribers.put(stream, sub);
        return sub;
    }

    /**
     * Receives the signalling client's callbacks. Only connect, session state, stream create and
     * destroy, and client connect and disconnect do any work; the other events are ignored.
     */
    protected class RumorClientHandler implements IOpentokRumorClientHandler {

        /**
         * This event signals the response to the original connectToSession request
         */
        @Override
        public void opentokClientReceivedSessionConnectResponse(String connectionId, String sessionId, Boolean connectSuccess, int failureCode) {
            // On failure only an error carrying the failure code is sent. No state request
            // follows, so onSessionConnected is not reported for this attempt.
            if (!connectSuccess) {
                System.out.println("wtf");
                listenerDelegate.onSessionError(new Exception("session connect failed: " + failureCode));
                return;
            }

            assert (SessionImpl.this.sessionId == sessionId);
            assert (SessionImpl.this.connectionId == connectionId);

            // The reply arrives in opentokClientReceivedSessionState, and the session is announced
            // as connected only there.
            opentokRumorClient.getSessionState(connectionId, sessionId, false);
        }

        /**
         * This event signals the session state, including its streams
         */
        @Override
        public void opentokClientReceivedSessionState(String nonce, String toAddress, SessionState state) {

            // The connected event is queued before any stream event from this snapshot, and a
            // component-loaded report is logged for the session.
            listenerDelegate.onSessionConnected();
            Map<String, String> event = ClientLogger.generateComponentLoadedReport(SessionImpl.this);
            ClientLogger.sendClientEvent(event);

            for (StreamDescription stream : state.getStreams()) {
                String streamId = stream.getStreamId();

                // Checking activeStreamIds keeps a stream from being announced twice when it
                // appears in both the state snapshot and a stream-created event.
                if (!activeStreamIds.contains(streamId)) {
                    activeStreamIds.add(streamId);
                    StreamImpl streamImpl = new StreamImpl(streamId);
                    listenerDelegate.onSessionDidReceiveStream(streamImpl);
                }
            }
        }

        /**
         * This event signals a connection create event
         */
        @Override
        public void opentokClientReceivedConnectionCreated(String nonce, Object connectionObject) {

        }

        /**
         * This event signals a connection destroy event
         */
        @Override
        public void opentokClientReceivedConnectionDestroyed(String nonce, Object connectionObject) {

        }

        /**
         * This event signals a connection count update
         */
        @Override
        public void opentokClientReceivedConnectionCountUpdate(String nonce, int count) {

        }


        /**
         * This event signals a stream create event
         */
        @Override
        public void opentokClientReceivedStreamCreated(String nonce, StreamDescription stream) {
            String streamId = stream.getStreamId();

            // Uses the same duplicate check as the state handler, so a stream already listed in
            // the snapshot is not announced again.
            if (!activeStreamIds.contains(streamId)) {
                activeStreamIds.add(streamId);
                StreamImpl streamImpl = new StreamImpl(streamId);
                listenerDelegate.onSessionDidReceiveStream(streamImpl);
            }
        }

        /**
         * This event signals a stream destroy event
         */
        @Override
        public void opentokClientReceivedStreamDestroyed(String nonce, StreamDescription stream) {
            String streamId = stream.getStreamId();
            // A new StreamImpl built from the id serves both as the lookup key for the subscriber
            // and as the dropped stream passed to the listener.
            Stream streamImpl = new StreamImpl(streamId);

            if (activeSubscribers.containsKey(streamImpl)) {
                Subscriber subscriber = (Subscriber) activeSubscribers.get(streamImpl);
                subscriber.disconnect(); // sets subscriber's sessionImpl to null
            }

            // Removing the id lets a later create event with the same id be announced again. The
            // listener is told of the drop even if no subscriber existed.
            activeStreamIds.remove(streamId);
            listenerDelegate.onSessionDidDropStream(streamImpl);
        }

        /**
         * This event signals a force disconnect
         */
        @Override
        public void opentokClientReceivedForceDisconnect(String nonce) {

        }

        /**
         * This event signals a force unpublish
         */
        @Override
        public void opentokClientReceivedForceUnpublish(String nonce, String reason) {

        }

        /**
         * This event signals a receiving a signal message
         */
        @Override
        public void opentokClientReceivedSignalMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * This event signals a receiving jsep offer message
         */
        @Override
        public void opentokClientReceivedJSEPOfferMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * This event signals a receiving jsep answer message
         */
        @Override
        public void opentokClientReceivedJSEPAnswerMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * This event signals a receiving jsep pranswer message
         */
        @Override
        public void opentokClientReceivedJSEPPRAnswerMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * This event signals a receiving jsep candidate message
         */
        @Override
        public void opentokClientReceivedJSEPCandidateMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * This event signals a receiving jsep subscribe message
         */
        @Override
        public void opentokClientReceivedJSEPSubscribeMessage(String from, String[] to, Map<String, Object> message) {

        }

        /**
         * Runs once the transport is up and sends this session's id, connection id, API key and
         * token. The answer comes back in opentokClientReceivedSessionConnectResponse.
         */
        @Override
        public void onClientConnected() {
            IOpentokRumorClient.SessionParameters sessionParameters = new IOpentokRumorClient.SessionParameters();
            sessionParameters.sessionId = sessionId;
            sessionParameters.connectionId = connectionId;
            sessionParameters.apiKey = apiKey;
            sessionParameters.token = token;

            opentokRumorClient.connectToSession(sessionParameters);
        }

        @Override
        public void onClientDisconnected() {
            // A transport disconnect is reported to the listener as a session disconnect.
            listenerDelegate.onSessionDisconnected();
        }

        @Override
        public void onClientFailed() {


        }
    }

    /**
     * Called by a publisher that is closing, so the session stops holding it.
     */
    public void publisherWillClose(PublisherImpl publisherImpl) {
        activePublishers.remove(publisherImpl);
    }

    /**
     * Removes by the subscriber's stream, the same key that createSubscriber used.
     */
    public void subscriberWillClose(SubscriberImpl subscriberImpl) {
        activeSubscribers.remove(subscriberImpl.getStream());
    }

    /**
     * Its constructor is private, yet the enclosing class can call it under Java's nested-class
     * access rules, so only this file creates these streams.
     */
    protected static class StreamImpl extends Stream {

        private StreamImpl(String streamId) {
            super(streamId);
        }
    }
}
