/*
 * Runs a session connection for Flash-compatible sessions. connect and disconnect queue attach and
 * detach on a worker executor. attach fetches session info, rejects peer-to-peer sessions and
 * starts a messaging client, and the inner handler then drives the handshake: client connected,
 * session connect response, then session state. All listener events pass through a SessionDelegate
 * that posts to the main loop executor, while publishers, subscribers and seen stream ids sit in
 * inherited collections updated by publish, subscribe, the stream callbacks and detach.
 */
package com.opentok.impl;

import android.content.Context;

import com.opentok.android.Connection;
import com.opentok.android.OpentokException;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.client.FeatureCheck;
import com.opentok.client.SDKVersion;
import com.opentok.clientevents.ClientLogger;
import com.opentok.delegate.SessionDelegate;
import com.opentok.runtime.Workers;
import com.opentok.webservices.SessionInfo;
import com.opentok.webservices.TokenAuthRequest;
import com.opentok.webservices.TokenCapabilities;
import com.galtavik.rumor.client.IOpentokRumorClientHandler;
import com.galtavik.rumor.client.OpentokRumorClient;
import com.galtavik.rumor.client.SessionState;
import com.galtavik.rumor.client.StreamDescription;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionImpl extends Session implements ClientLogger.Reportable {

	private Context context;
	
	protected String instanceId;
	
	private long constructorTime;

	/**
	 * Initializes a session instance that can then connect to an OpenTok session
	 * 
	 * @param context
	 *            The application context
	 * @param sessionId
	 *            The unique session ID
	 * @param listener
	 *            The session event listener
	 */
	public SessionImpl(Context context, String sessionId, Listener listener) {
		super(sessionId);
		
		logger.info(String.format("--------------------------------------------------------"));
		logger.info(String.format("OpenTok Android SDK - for Flash-compatible sessions only"));
		logger.info(String.format("Build Timestamp: %s", SDKVersion.BUILD_DATE));
		logger.info(String.format("Build Revision : %s", SDKVersion.BUILD_REVISION));
		logger.info(String.format("--------------------------------------------------------"));
		
		this.context = context;
		// The handler has to exist before attach passes it to the messaging client.
		this.rumorClientHandler = new RumorClientHandler();
		// A random id per instance, returned by getInstanceId for client-event reports.
		this.instanceId = UUID.randomUUID().toString();
		// Start time used by the initialization report in onClientConnected and by
		// getUptimeMillis.
		this.constructorTime = System.currentTimeMillis();
		
		// Listener calls go through the delegate so they are posted to the main loop executor
		// instead of running on worker or messaging-client threads.
		listenerDelegate = new SessionDelegate();
		listenerDelegate.setDelegate(listener);
		listenerDelegate.setExecutor(Workers.getMainLoopExecutor());
	}
	
	/**
	 * Connect to an OpenTok session.
	 * 
	 * @param token
	 *            The session authentication token. The client will automatically
	 *            listen for and perform actions required by {@link Publisher}s and
	 *            {@link Subscriber}s within this session.
	 */
	@Override
	public void connect(final String token) {
		// The token is stored before the task is queued because attach and onClientConnected read
		// it; connect returns at once and results arrive only through listener callbacks.
		this.token = token;
		Workers.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				attach();
			}
		});
	}
	
	/**
	 * Disconnect from and invalidate an OpenTok session.
	 * 
	 * Disconnecting from a session invalidates the subsequent methods called on
	 * objects associated with the session.
	 * 
	 * Active publishers and subscribers of the session are destroyed.
	 *  
	 *  {@link Session.Listener#onSessionDisconnected()} will be called
	 */
	@Override
	public void disconnect() {
		// Teardown also runs on the worker executor, so onSessionDisconnected arrives later
		// through the listener.
		Workers.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				detach();
			}
		});
	}
	
	/**
	 * Attaches session to rumor client.
	 */
	private void attach() {
		// When the FeatureCheck gate refuses, the attempt ends with SessionRunning before any
		// network call.
		if(!FeatureCheck.launchSession())
		{
			listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.SessionRunning));
			return;
		}
		// Holds the single failure from fetching session info so the checks below report exactly
		// one exception.
		OpentokException getSessionInfoException = null;
		try {
			sessionInfo = SessionInfo.fetch(sessionId, token);
		}
		catch (UnknownHostException uhe) {
			logger.warn("unknown host: " + uhe.getMessage());
			getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.UnknownServerError);
			getSessionInfoException.initCause(uhe);
		}
		catch (IOException e) {
			logger.warn("get session io error", e);
			getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.NetworkingError);
			getSessionInfoException.initCause(e);
		}
		catch (TokenAuthRequest.TokenAuthRequestException e) {
			logger.warn("get session info failed", e);
			// Only unauthorized and not-found responses are mapped; any other token failure leaves
			// the exception null and falls to the UnknownError check below when sessionInfo is
			// unset.
			if(e.isUnauthorized()){
				getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.AuthorizationFailure);
			}
			else if(e.isNotFound()){
				getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.InvalidSessionId);
			}
		}
		
		if(null == getSessionInfoException && null == sessionInfo){
			getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.UnknownError);
		}
		
		//check if session is p2p
		if(null != sessionInfo && sessionInfo.p2p && null == getSessionInfoException){
			getSessionInfoException =  new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.SessionCompatibilityMismatch);
		}
		
		if(null != getSessionInfoException)
		{
			listenerDelegate.onSessionException(getSessionInfoException);
			return;
		}
		
		// Capabilities are optional: an IO failure is only logged at debug level and the connect
		// continues.
		try {
			capabilities = TokenCapabilities.fetch(token);
		}
		catch (IOException e) {
			logger.debug("get token capabilities failed", e);
		}
		// The messaging client gets a one-element list holding the messaging host from the session
		// info.
		List<String> messagingServerList = Arrays.asList(new String[] {sessionInfo.messagingServerHostname});
		// The handler passed here then receives onClientConnected, onClientFailed and the session
		// callbacks.
		opentokRumorClient = new OpentokRumorClient(rumorClientHandler, messagingServerList, connectionId, sessionInfo.mediaServerHostname);
		opentokRumorClient.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
		opentokRumorClient.setBindAddress(sessionInfo.mediaServerHostname);	
		try {
			// An interruption is reported as NoMessagingServer, but the method still goes on to
			// clear the launch flag.
			opentokRumorClient.connectRumorClient();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.NoMessagingServer));
		}
		// Cleared after every attempt that reaches the messaging client; detach sets it back to
		// true.
		FeatureCheck.setLaunchSession(false);
	}
	
	/**
	 * Detaches session from rumor client.
	 */
	private void detach() {
		
		// Publishers are copied and the set cleared under its lock, then destroyed outside it, so
		// destroy never runs with the lock held and any removal through publisherWillClose meets
		// an already empty set.
		LinkedList<Publisher> publishersCopy = new LinkedList<Publisher>();
		FeatureCheck.setLaunchSession(true);
		synchronized (activePublishers) {
			for (Publisher publisher : activePublishers) {
				publishersCopy.add(publisher);
			}
			activePublishers.clear();
		}
		for (Publisher publisher : publishersCopy) {
			publisher.destroy();
		}
		// Subscribers follow the same copy, clear, then destroy order.
		LinkedList<Subscriber> subscribersCopy = new LinkedList<Subscriber>();
		synchronized (activeSubscribers) {
			for (Map.Entry<Stream,Subscriber> entry : activeSubscribers.entrySet()) {
				subscribersCopy.add(entry.getValue());
			}
			activeSubscribers.clear();
		}
		for (Subscriber subscriber : subscribersCopy) {
			subscriber.destroy();
		}
		// The client can be null when attach never reached it, such as after a failed session-info
		// fetch.
		if (null != opentokRumorClient) {
			opentokRumorClient.terminate();
		}		
		
		opentokRumorClient = null;
		// Reported only after publishers, subscribers and the messaging client are torn down.
		listenerDelegate.onSessionDisconnected();
	}
	
	/**
	 * Receives messaging-client callbacks in the order onClientConnected sending connectToSession,
	 * then the connect response requesting session state, then the session state reporting the
	 * session connected.
	 */
	protected class RumorClientHandler implements IOpentokRumorClientHandler {
		
		/**
		 * This event signals the response to the original connectToSession request
		 */
		@Override
		public void opentokClientReceivedSessionConnectResponse(String connectionId, String sessionId, Boolean connectSuccess, int code) {
			// A failed connect ends with ConnectionFailed and no session-state request.
			if (!connectSuccess) {
				listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.ConnectionFailed));
				// bail
				System.out.println("wtf");
				return;
			}
			
			// These checks run only when JVM assertions are enabled.
			assert SessionImpl.this.sessionId == sessionId;
			assert SessionImpl.this.connectionId == connectionId;
			
			// get current session state
			opentokRumorClient.getSessionState(connectionId, sessionId, false);
		}

		/**
		 * Called with the current session state; reports the connection and
		 * the streams already present in the session.
		 */
		@Override
		public void opentokClientReceivedSessionState(String connectionId, String sessionId, SessionState state) {
			// A null state reports SessionStateFailed, and onSessionConnected is not sent.
			if (state == null) {
				listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.SessionStateFailed));
				return;
			}
			// Connected is reported before the existing streams, so listeners see
			// onSessionConnected first.
			listenerDelegate.onSessionConnected();
			ClientLogger.sendClientEvent(ClientLogger.generateComponentLoadedReport(SessionImpl.this));
			for (StreamDescription streamDesc : state.getStreams()) {
				String streamId = streamDesc.getStreamId();
				boolean hasAudio = streamDesc.isHasAudio();
				boolean hasVideo = streamDesc.isHasVideo();
				String connectionIdentifier = streamDesc.getConnectionId();
				// activeStreamIds keeps each stream reported once: an id already added by
				// opentokClientReceivedStreamCreated is skipped here, and the reverse holds too.
				if(!activeStreamIds.contains(streamId)) {
					activeStreamIds.add(streamId);
					// The stream's connection carries the current time and null data; streams from
					// the session state carry no name.
					Connection connection = new ConnectionImpl(
							connectionIdentifier, System.currentTimeMillis(), null);
					Stream stream = new StreamImpl(streamId, hasAudio, hasVideo, connection);
					listenerDelegate.onSessionReceivedStream(stream);
				}
			}
		}

		/**
		 * This event signals a connection create event
		 */
		@Override
		public void opentokClientReceivedConnectionCreated(String sessionId, Object connection) {
			
		}

		/**
		 * This event signals a connection destroy event
		 */
		@Override
		public void opentokClientReceivedConnectionDestroyed(String sessionId, Object connection) {
			
		}

		/**
		 * This event signals a connection count update
		 */
		@Override
		public void opentokClientReceivedConnectionCountUpdate(String sessionId, int connectionCount) {
			
		}
		
		/**
		 * Called when a remote client publishes a stream.
		 */
		@Override
		public void opentokClientReceivedStreamCreated(String sessionId, StreamDescription streamDesc) {

			String streamId = streamDesc.getStreamId();
			boolean hasAudio = streamDesc.isHasAudio();
			boolean hasVideo = streamDesc.isHasVideo();
			String connectionIdentifier = streamDesc.getConnectionId();
			String name = streamDesc.getName();
			if(!activeStreamIds.contains(streamId)) {
				activeStreamIds.add(streamId);
				Connection connection = new ConnectionImpl(
						connectionIdentifier, System.currentTimeMillis(), null);
				// Unlike the session-state path, streams created while connected keep their name.
				Stream stream = new StreamImpl(streamId, hasAudio, hasVideo, connection, name);
				listenerDelegate.onSessionReceivedStream(stream);
			}
		}

		/**
		 * Called when remote publisher has stopped publishing.
		 */
		@Override
		public void opentokClientReceivedStreamDestroyed(String sessionId, StreamDescription streamDesc) {
			
			String streamId = streamDesc.getStreamId();
			boolean hasAudio = streamDesc.isHasAudio();
			boolean hasVideo = streamDesc.isHasVideo();
			String connectionIdentifier = streamDesc.getConnectionId();
			Connection connection = new ConnectionImpl(connectionIdentifier, System.currentTimeMillis(), null);
			// The subscriber lookup uses a new StreamImpl built from the description, not the
			// object that was given to subscribe.
			Stream stream = new StreamImpl(streamId, hasAudio, hasVideo, connection);
			
			if (activeSubscribers.containsKey(stream)) {
				activeSubscribers.get(stream).destroy();
			}
			// Freeing the id lets a later create with the same id be reported again; the drop is
			// reported even for an id never seen.
			activeStreamIds.remove(streamId);
			listenerDelegate.onSessionDroppedStream(stream);
		}

		/**
		 * Called when session disconnects us.
		 */
		@Override
		public void opentokClientReceivedForceDisconnect(String connectionId) {
			logger.info("Opentok received force disconnect");
			// Only a force disconnect naming this connection triggers disconnect; the client event
			// is sent either way.
			if (SessionImpl.this.connectionId.equals(connectionId)) {
				disconnect();
			}
			ClientLogger.sendClientEvent(ClientLogger.generateClientEventReport("forceDisconnectAndroid", SessionImpl.this, null));
		}

		/**
		 * Called when session cuts us off from publishing.
		 */
		@Override
		public void opentokClientReceivedForceUnpublish(String connectionId, String streamId) {
			logger.info("Opentok received force unpublish");
			// Every active publisher whose stream id matches is destroyed; the cast relies on
			// publish accepting only PublisherImpl.
			for (Publisher publisher : activePublishers) {
				if (((PublisherImpl)publisher).getStreamId().equals(streamId)) {
					publisher.destroy();
				}
			}
			ClientLogger.sendClientEvent(ClientLogger.generateClientEventReport("forceUnpublishAndroid", SessionImpl.this, null));
		}
		
		/**
		 * This event signals a receiving a signal message
		 */
		@Override
		public void opentokClientReceivedSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			// Signal and JSEP messages are only logged; no listener event follows.
			logger.info("Opentok received signal message");
			
		}

		/**
		 * This event signals a receiving jsep offer message
		 */
		@Override
		public void opentokClientReceivedJSEPOfferMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			logger.info("Opentok received JSEP offer message");
			
		}

		/**
		 * This event signals a receiving jsep answer message
		 */
		@Override
		public void opentokClientReceivedJSEPAnswerMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			logger.info("Opentok received JSEP answer message");
			
		}
		
		/**
		 * This event signals a receiving jsep pranswer message
		 */
		@Override
		public void opentokClientReceivedJSEPPRAnswerMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			logger.info("Opentok received JSEPPR answer message");
			
		}
		
		/**
		 * This event signals a receiving jsep candidate message
		 */
		@Override
		public void opentokClientReceivedJSEPCandidateMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			logger.info("Opentok received JSEP Candidate Message");
			
		}
		
		/**
		 * This event signals a receiving jsep subscribe message
		 */
		@Override
		public void opentokClientReceivedJSEPSubscribeMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
			logger.info("Opentok received JSEP Subscribe message");
			
		}
		
		@Override
		public void onClientConnected() {
			// Time since construction: built at 1000 ms and connected at 3500 ms gives 2500, sent
			// as initialization_time.
			long initTime = System.currentTimeMillis() - constructorTime;
			Map<String,String> report = new HashMap<String,String>();
			report.put("initialization_time", String.valueOf(initTime));
			ClientLogger.sendClientEvent(ClientLogger.generateClientEventReport("initializationConnectionTime",
					SessionImpl.this, report));
			logger.trace("initialization connection time: " + initTime);
			// The connect request carries the inherited session and connection ids, the partner id
			// from sessionInfo as the API key, and the stored token.
			OpentokRumorClient.SessionParameters params = new OpentokRumorClient.SessionParameters();
			params.sessionId = sessionId;
			params.connectionId = connectionId;
			params.apiKey = sessionInfo.partnerId;
			params.token = token;
			
			opentokRumorClient.connectToSession(params);
			// The local connection is built from params.connectionData, which is not assigned
			// here.
			connection = new ConnectionImpl(params.connectionId, System.currentTimeMillis(), params.connectionData);
		}
		
		@Override
		public void onClientDisconnected() {
			// A client disconnect is only logged; no listener event is sent.
			logger.info("RumorClient is disconnected");
			
		}

		@Override
		public void onClientFailed() {
			// Failing to reach the messaging server gives the same NoMessagingServer error as an
			// interrupted connect.
			listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.NoMessagingServer));
			
		}

	}

	/**
	 * The context of the session
	 * @return The application context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * The device ID
	 * @return The device ID
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * The session informations
	 * @return The session information
	 */
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
	
	/**
	 * The API key
	 * @return The API key
	 */
	public String getApiKey() {
		// Needs sessionInfo, which attach sets only after a successful fetch.
		return sessionInfo.partnerId;
	}
	
	/**
	 * The token
	 * @return The token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * The connection ID
	 * @return The connection ID
	 */
	public String getConnectionId() {
		return connectionId;
	}
	
	@Override
	public void publish(Publisher p) {
		// Only PublisherImpl instances are accepted; the publisher is registered and bound to this
		// session before publish starts it, so force-unpublish and detach can find it.
		PublisherImpl publisher = (PublisherImpl) p;
		activePublishers.add(publisher);
		publisher.setSession(this);
		publisher.publish();
	}
	
	@Override
	public void unpublish(Publisher p) {
		PublisherImpl publisher = (PublisherImpl) p;
		// An unregistered publisher raises UnknownPublisherInstance and is not destroyed.
		if (!activePublishers.remove(publisher)) {
			listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.UnknownPublisherInstance));
			return;
		}
		publisher.destroy();
	}
	
	@Override
	public void subscribe(Subscriber s) {
		SubscriberImpl subscriber = (SubscriberImpl) s;
		subscriber.setSession(this);
		Stream stream = s.getStream();
		// Subscribers are keyed by stream, so subscribing twice to one stream leaves only the last
		// subscriber in the map.
		activeSubscribers.put(stream, subscriber);
		subscriber.connect();
	}
	
	@Override
	public void unsubscribe(Subscriber s) {
		SubscriberImpl subscriber = (SubscriberImpl) s;
		Stream stream = subscriber.getStream();
		// With no entry for the stream, UnknownSubscriberInstance is raised and the subscriber is
		// left alive.
		if (null == activeSubscribers.remove(stream)) {
			listenerDelegate.onSessionException(new OpentokException(OpentokException.Domain.SessionErrorDomain, OpentokException.ErrorCode.UnknownSubscriberInstance));
			return;
		}
		subscriber.destroy();
	}
	
	/**
	 * Removes the publisher from the active set without destroying it.
	 */
	public void publisherWillClose(PublisherImpl publisher) {
		activePublishers.remove(publisher);
	}
	
	/**
	 * Removes the subscriber's entry by its stream without destroying it.
	 */
	public void subscriberWillClose(SubscriberImpl subscriber) {
		activeSubscribers.remove(subscriber.getStream());
	}
	public SessionImpl getSessionImpl() {
		return this;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public String getStreamId() {
		// The session has no stream of its own, so its reported stream id is null.
		return null;
	}
	
	public OpentokRumorClient getOpentokRumorClient() {
		return opentokRumorClient;
	}

	public String getMediaHostname() {
		// Like getApiKey, this needs sessionInfo set by attach.
		return sessionInfo.mediaServerHostname;
	}
	
	public long getUptimeMillis() {		
		// Milliseconds since construction, not since connect.
		return System.currentTimeMillis() - constructorTime;
	}

	@Override
	public String getWidgetType() {
		// Widget type reported for the session in client events.
		return "Controller";
	}

}
