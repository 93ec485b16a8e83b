package com.opentok;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.opentok.api.SessionInfo;
import com.opentok.impl.SessionImpl;
import com.galtavik.rumor.client.IOpentokRumorClient;
import com.galtavik.rumor.client.IOpentokRumorClientHandler;
import com.galtavik.rumor.client.OpentokRumorClient;
import com.galtavik.rumor.client.SessionState;
import com.galtavik.rumor.client.StreamDescription;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Session {
	
	public interface Listener {
		public void onSessionConnected();
		public void onSessionDidReceiveStream(Stream stream);
		public void onSessionDidDropStream(Stream stream);
		public void onSessionError();
	}
	
	public static Session newInstance(String sessionId, String token,
			String apiKey, Session.Listener listener) {
		return new SessionImpl(sessionId, token, apiKey, listener);
	}
	protected static Logger logger = LoggerFactory.getLogger("opentok-session");
	protected String sessionId;
	protected String token;
	protected String apiKey;
	protected SessionInfo sessionInfo;
	protected IOpentokRumorClientHandler rumorClientHandler;
	protected OpentokRumorClient opentokRumorClient;
	protected String deviceId;
	protected String connectionId;
	protected Listener listener;
	protected ConcurrentHashMap<Stream,Subscriber> activeSubscribers;
	protected HashSet<String> activeStreamIds; // we keep track of our own streamIds
	
	protected Session(String sessionId, String token, String apiKey,
			Listener listener) {
		
		this.sessionId = sessionId;
		this.token = token;
		this.apiKey = apiKey;
		this.deviceId = UUID.randomUUID().toString();
		this.connectionId = UUID.randomUUID().toString();
		this.rumorClientHandler = new RumorClientHandler();
		this.listener = listener;
		this.activeSubscribers = new ConcurrentHashMap<Stream,Subscriber>();
		this.activeStreamIds = new HashSet<String>();
	}
	
	public void connect() {
		
		sessionInfo = SessionInfo.fetch(sessionId, token);
		if (sessionInfo == null) {
			listener.onSessionError();
			return;
		}
		List<String> messagingServerList = Arrays.asList(new String[] {
			sessionInfo.messagingServerHostname
		});
		opentokRumorClient = new OpentokRumorClient(rumorClientHandler,
				messagingServerList, deviceId,
				sessionInfo.mediaServerHostname);
		
		opentokRumorClient.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
		opentokRumorClient.setBindAddress(sessionInfo.mediaServerHostname);
		opentokRumorClient.connectRumorClient();
	}
	
	public void disconnect() {
	}
	
	public String getSessionId() {
		return sessionId;
	}

	
	public abstract Publisher createPublisher(Camera camera, Surface surface);
	public abstract Subscriber createSubscriber(SurfaceView subscriberView, Stream stream);

	
	private class RumorClientHandler implements IOpentokRumorClientHandler {

		@Override
		public void opentokClientReceivedSessionConnectResponse(
				String connectionId,
				String sessionId,
				Boolean connectSuccess,
				int code) {

			if (!connectSuccess) {
				System.out.println("wtf");
				System.exit(1);
			}
				
			assert Session.this.sessionId == sessionId;
			assert Session.this.connectionId == connectionId;
			opentokRumorClient.getSessionState(connectionId, sessionId, false);
		}

		@Override
		public void opentokClientReceivedConnectionCreated(String sessionId,
				Object connection) {
		}

		@Override
		public void opentokClientReceivedConnectionDestroyed(
				String sessionId, Object connection) {
		}

		@Override
		public void opentokClientReceivedConnectionCountUpdate(
				String connectionId, int connectionCount) {
		}

		@Override
		public void opentokClientReceivedStreamCreated(String sessionId,
				StreamDescription stream) {
			String streamId = stream.getStreamId();
			if (!Session.this.activeStreamIds.contains(streamId)) {
				Session.this.activeStreamIds.add(streamId);
				StreamImpl newStream = new StreamImpl(streamId);
				listener.onSessionDidReceiveStream(newStream);
			}
		}

		@Override
		public void opentokClientReceivedStreamDestroyed(String sessionId,
				StreamDescription streamDesc) {
			
			String streamId = streamDesc.getStreamId();
			Stream stream = new StreamImpl(streamId);
			
			if (Session.this.activeSubscribers.containsKey(stream)) {
				Session.this.activeSubscribers.get(stream).disconnect();
			}
			
			Session.this.activeStreamIds.remove(streamId);
			listener.onSessionDidDropStream(stream);
		}

		@Override
		public void opentokClientReceivedForceDisconnect(
				String connectionId) {
		}

		@Override
		public void opentokClientReceivedForceUnpublish(
				String connectionId, String streamId) {
		}

		@Override
		public void opentokClientReceivedSignalMessage(
				String sessionId, String[] to, Map<String, Object> signal) {
		}

		@Override
		public void opentokClientReceivedSessionState(String connectionId,
				String messageSerial, SessionState sessionState) {
			
			listener.onSessionConnected();
			for (StreamDescription streamDesc : sessionState.getStreams()) {
				String streamId = streamDesc.getStreamId();
				if (!Session.this.activeStreamIds.contains(streamId)) {
					Session.this.activeStreamIds.add(streamId);
					StreamImpl newStream = new StreamImpl(streamId);
					listener.onSessionDidReceiveStream(newStream);
				}
			}
		}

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
		}

		@Override
		public void onClientFailed() {
		}

		@Override
		public void opentokClientReceivedJSEPOfferMessage(String sessionId,
				String[] to, Map<String, Object> offer) {
		}

		@Override
		public void opentokClientReceivedJSEPAnswerMessage(
				String sessionId, String[] to, Map<String, Object> answer) {
		}

		@Override
		public void opentokClientReceivedJSEPPRAnswerMessage(
				String sessionId, String[] to, Map<String, Object> answer) {
		}

		@Override
		public void opentokClientReceivedJSEPCandidateMessage(
				String sessionId, String[] to, Map<String, Object> candidate) {
		}

		@Override
		public void opentokClientReceivedJSEPSubscribeMessage(
				String sessionId, String[] to,
				Map<String, Object> subscribeData) {
		}
	}
	
	private class StreamImpl extends Stream {
		private StreamImpl(String streamId) {
			super(streamId);
		}
	}
}
