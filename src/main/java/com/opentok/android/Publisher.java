package com.opentok.android;

import android.content.Context;
import android.view.View;

import com.opentok.delegate.PublisherDelegate;
import com.opentok.impl.PublisherImpl;
import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.util.UUID;

/**
 * Abstract base for a local publisher; newInstance is the way to get one.
 */
public abstract class Publisher 
{

	public static interface Listener
	{
		public void onPublisherStreamingStarted();
		public void onPublisherStreamingStopped();
		public void onPublisherException(OpentokException exception);
		public void onPublisherChangedCamera(int index);
	}
	
	//Random id identifying this publisher instance
	protected String instanceId= UUID.randomUUID().toString();
	
	//Forwards listener callbacks on the main loop executor
	protected PublisherDelegate delegate = new PublisherDelegate();
	protected SessionImpl session;
	protected RtspClientDriver rtspClientDriver;
	protected String name;


	/**
	 * Always returns a PublisherImpl built with the given context.
	 */
	public static Publisher newInstance(Context context) 
	{
		return new PublisherImpl(context);		
	}
	
	protected Publisher() {
		// Set in the constructor so the delegate has its executor before any listener is attached
		// or any callback is forwarded.
		this.delegate.setExecutor(Workers.getMainLoopExecutor());
	}
	
	/**
	 * Stops publishing and releases the resources associated with this publisher.
	 */
	public abstract void destroy();
	/**
	 * Switches between the front and back camera.
	 */
	public abstract void swapCamera();
	
	/**
	 * Sets the camera id to be used.
	 * @param id
	 * @return true if the camera was set successfully or false if there has been an error.
	 */
	public abstract boolean setCameraId(int id);
	
	/**
	 * Returns the Camera id in use.
	 * @return int value
	 */
	public abstract int  getCameraId();

	 /**
     * Sets a <code>Publisher.Listener</code> object for this Publisher object.
     * @param listener
     */
	public void setListener(Listener listener) {
		this.delegate.setDelegate(listener);
	}
	
	 /**
     * Accesses the <code>Publisher.Listener</code> object (if any) for this Publisher object.
     * @return Publisher.Listener
     */
	public Listener getListener() {
		return this.delegate.getDelegate();
	}
	
	 /**
     * Gets the <code>Session</code> object associated to this Publisher object.
     * @return Session
     */
	public Session getSession() {
		// session is never set in this class; it stays null until a subclass or the package
		// assigns it.
		return this.session;
	}

	public String getStreamId() {
		// rtspClientDriver is never set in this class; calling this before it is assigned throws
		// NullPointerException.
		return rtspClientDriver.getStreamId();
	}
	
	/**
	 * Whether the publisher is publishing video.
	 * @return boolean value.
	 */
	public abstract boolean getPublishVideo();

	/** Whether the publisher is publishing audio.
	 * @return boolean value.
	 */
	public abstract boolean getPublishAudio();
	
	 /**
	 * Whether to publish video.
	 * @param publishVideo 
	 */
	public abstract void setPublishVideo(boolean publishVideo);

	/**
	 * Whether to publish audio.
	 * @param publishAudio
	 */
	public abstract void setPublishAudio(boolean publishAudio);

	
	/**
	 * Returns the name of the publisher. You can set a name for a publisher using setName(String) method.
	 */
	public String getName(){
		// This class only reads name; setName is abstract, so storing it is up to the subclass.
		return this.name;
	}
	
	/**
	 * Sets a name that identifies this publisher. You can get the name
	 * of the publisher by calling the getName() method.
	 * @param name
	 */
	public abstract void setName(String name);

	/**
	 * Returns the view associated to this Publisher instance.
	 * @return the publisher's view.
	 */
	public abstract View getView();

}
