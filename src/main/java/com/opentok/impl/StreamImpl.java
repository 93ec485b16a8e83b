package com.opentok.impl;

import com.opentok.android.Connection;
import com.opentok.android.Stream;

/**
 * Represents an audio-video stream being published to an OpenTok session.
 * 
 * <p>
 * When a client publishes a stream to a session, each client connected to the session (other
 * than the publisher) is sent a {@link Session.Listener#onSessionReceivedStream(Stream stream)}
 * event, notifying them of the new stream. A stream can be subscribed to by a client using a
 * Subscriber object.
 * </p>
 */
public class StreamImpl extends Stream {

	/**
	 * Defaults to audio and video both present, no connection and no name.
	 */
	public StreamImpl(String streamId) {
		super(streamId, true, true, null, null);
	}
	
	public StreamImpl(String streamId, String name) {
		super(streamId, true, true, null, name);
	}

	/**
	 * Name is left null.
	 */
	public StreamImpl(String streamId, boolean hasAudio, boolean hasVideo, Connection connection) {
		super(streamId, hasAudio, hasVideo, connection, null);
	}
	
	public StreamImpl(String streamId, boolean hasAudio, boolean hasVideo, Connection connection, String name) {
		super(streamId, hasAudio, hasVideo, connection, name);
	}

	/**
	 * Sets the name of the stream.
	 */
	public void setName(String name) {
		// Writes the inherited field directly, replacing any name given at construction, including
		// with null.
		this.name = name;
	}
	
}
