package com.opentok;

import android.hardware.Camera;
import android.view.Surface;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;

import java.util.UUID;

public abstract class Publisher {
	
	public interface Listener {
		void onPublisherStreamingStarted();
		void onPublisherFailed();
	}
	
	protected String instanceId;
	protected SessionImpl session;
	protected Listener publisherListener;
	protected RtspClientDriver rtspClientDriver;
	
	protected Publisher(Camera camera, Surface surface) {
		instanceId = UUID.randomUUID().toString();
	}

	public void setListener(Listener listener) {
		this.publisherListener = listener;
	}

	public Listener getListener() {
		return publisherListener;
	}

	public abstract void connect();
	public abstract void disconnect();

	public String getStreamId() {
		return rtspClientDriver.getStreamId();
	}

	public Session getSession() {
		return session;
	}
}
