package com.opentok.android;

import android.content.Context;
import android.view.View;

import com.opentok.delegate.SubscriberDelegate;
import com.opentok.impl.SessionImpl;
import com.opentok.impl.SubscriberImpl;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.util.UUID;

public abstract class Subscriber 
{

	public static interface Listener
	{
		public void onSubscriberConnected(Subscriber subscriber);
		public void onSubscriberException(Subscriber subscriber, OpentokException exception);
	}
	
	//Forwards listener callbacks on the main loop executor
	protected SubscriberDelegate listener;
	protected Stream stream;
	protected String instanceId;
	protected SessionImpl session;
	protected RtspClientDriver rtspClientDriver;

	

	protected Subscriber(Stream stream)
	{
		this.stream = stream;
		// A fresh random id per instance, so two subscribers to the same stream still get distinct
		// ids.
		this.instanceId = UUID.randomUUID().toString();
		this.listener = new SubscriberDelegate();
		this.listener.setExecutor(Workers.getMainLoopExecutor());
	}

	public static Subscriber newInstance(Context context, Stream stream)
	{
		// Always a SubscriberImpl, since the constructor is protected.
		return new SubscriberImpl(context, stream);  
	}

	/**
	 * Stops subscribing and releases the resources associated with this subscriber.
	 */
	public abstract void destroy();
	
	/**
	 * Only the wrapped target changes; the delegate and its executor stay, so callbacks keep
	 * arriving through the main loop executor whichever listener is set.
	 */
	public void setListener(Listener listener) {
		this.listener.setDelegate(listener);
	}

	public Listener getListener() {
		// Returns the caller's listener, not the forwarding delegate.
		return this.listener.getDelegate();
	}

	/**
	 * Gets the <code>Session</code> object associated to this Subscriber object.
	 * @return Session
	 */
	public Session getSession() {
		// This class never assigns session, so this returns null unless a subclass sets it.
		return this.session;
	}

	public Stream getStream() {
		return this.stream;
	}

	/**
	 * Returns the view associated to this Subscriber instance.
	 * @return the subscriber's view.
	 */
	public abstract View getView();
	
	/**
	 * Whether the subscriber is subscribing to audio.
	 * @return boolean value.
	 */
	public abstract boolean getSubscribeToAudio();	

	/**
	 * Whether the subscriber is subscribing to video.
	 * @return boolean value.
	 */
	public abstract boolean getSubscribeToVideo();

	/**
     * Sets whether the subscriber should subscribe to audio.
     * @param subscribeToAudio
     */	
	public abstract void setSubscribeToAudio(boolean subscribeToAudio);	
	
	 /**
     * Sets whether the subscriber should subscribe to video.
     * @param subscribeToVideo
     */
	public abstract void setSubscribeToVideo(boolean subscribeToVideo);	

}
