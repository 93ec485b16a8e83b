package com.opentok.impl;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;
import com.opentok.api.SessionInfo;

import java.io.IOException;

public class SessionImpl extends Session {

	public SessionImpl(String sessionId, String token, String apiKey, Listener listener) {
		super(sessionId, token, apiKey, listener);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getToken() {
		return token;
	}

	public String getConnectionId() {
		return connectionId;
	}

	@Override
	public Publisher createPublisher(Camera targetCamera, Surface targetSurface) {
		try {
			return new PublisherImpl(this,targetCamera,targetSurface);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Subscriber createSubscriber(SurfaceView subscriberView, Stream stream) {
		Subscriber subscriber ;
		subscriber =  new SubscriberImpl(subscriberView,this,stream);
		activeSubscribers.put(stream, subscriber);
		return subscriber;
	}
	public void subscriberWillClose(SubscriberImpl subscriber){
		activeSubscribers.remove(subscriber.getStream());
	}
}
