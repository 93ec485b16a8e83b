/*
 * Base for a session that is connected with a token and then used to publish and subscribe; the
 * static factory returns the concrete SessionImpl, which implements the abstract methods. The
 * constructor sets up the per-session bookkeeping: a fresh random connection id, the device id,
 * and empty collections tracking active subscribers by stream, active publishers, and the
 * session's own stream ids. Listener callbacks go through listenerDelegate, which is left unset
 * here.
 */
package com.opentok.android;

import android.content.Context;

import com.opentok.client.DeviceInfo;
import com.opentok.delegate.SessionDelegate;
import com.opentok.impl.SessionImpl;
import com.opentok.webservices.SessionInfo;
import com.opentok.webservices.TokenCapabilities;
import com.galtavik.rumor.client.IOpentokRumorClientHandler;
import com.galtavik.rumor.client.OpentokRumorClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Session 
{
	public static interface Listener
	{
		public void onSessionConnected();
		public void onSessionDisconnected();
		public void onSessionReceivedStream(Stream stream);
		public void onSessionDroppedStream(Stream stream);
		public void onSessionException(OpentokException exception);
	}
	protected static Logger logger = LoggerFactory.getLogger("opentok-session"); 

	protected String sessionId;
	protected String token;
	protected SessionInfo sessionInfo;
	protected String deviceId;
	protected OpentokRumorClient opentokRumorClient;
	protected String connectionId;
	protected IOpentokRumorClientHandler rumorClientHandler;
	protected SessionDelegate listenerDelegate;
	protected ConcurrentHashMap<Stream, Subscriber> activeSubscribers;
	protected Set<Publisher> activePublishers;
	protected HashSet<String> activeStreamIds; // we keep track of our own streamIds
	protected TokenCapabilities capabilities;
	/**
	 * The base constructor never sets this, so getConnection returns null until a subclass assigns
	 * it.
	 */
	protected Connection connection;
	
	
	/**
	 * Stores the application context, not the one passed in, before SessionImpl is built, so it is
	 * already in place when the base constructor asks DeviceInfo for the device id.
	 */
	public static Session newInstance(Context context, String sessionId, Listener listener) {
		DeviceInfo.setApplicationContext(context.getApplicationContext());
		return new SessionImpl(context, sessionId, listener);
	}
	
	protected Session(String sessionId) {
		this.sessionId = sessionId;
		// A new random id for each Session object, so two sessions created with the same sessionId
		// still get different connection ids.
		this.connectionId = UUID.randomUUID().toString();
		this.deviceId = DeviceInfo.getOpenTokDeviceIdentifier();
		this.activeSubscribers = new ConcurrentHashMap<Stream, Subscriber>();
		//Synchronized wrapper, as publishers may be accessed from several threads.
		this.activePublishers = Collections.synchronizedSet(new HashSet<Publisher>());
		this.activeStreamIds =  new HashSet<String>();


	}
	
	/**
	 * Connects to the session using the given token.
	 * @param token
	 */
	public abstract void connect(String token);

	/**
	 * Disconnects from the session.
	 */
	public abstract void disconnect();
	
	/**
	 * @param publisher
	 */
	public abstract void publish(Publisher publisher);

	public abstract void unpublish(Publisher publisher);
	
	public abstract void subscribe(Subscriber subscriber);
	
	/**
	 * @param subscriber
	 */
	public abstract void unsubscribe(Subscriber subscriber);
	
	/**
	 * Get the sessionId associated to this Session object.
	 * @return sessionId
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Get the connection associated to this Session object.
	 * 
	 * @return Connection
	 */
	public Connection getConnection(){
		return this.connection;
	}

}
