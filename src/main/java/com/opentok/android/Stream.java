/*
 * Read-only accessors over fields set once by the constructor. Equality and hash code use only the
 * stream id, so two Stream objects with the same id but different names or connections are equal.
 */
package com.opentok.android;

/**
 * An audio-video stream published to an OpenTok session; streams are equal when their ids are.
 */
public class Stream {

	protected String streamId;
	protected boolean hasAudio;
	protected boolean hasVideo;
	protected Connection connection;
	protected String name;

	protected Stream(String streamId, boolean hasAudio, boolean hasVideo, Connection connection, String name) {
		this.streamId = streamId;
		this.hasAudio = hasAudio;
		this.hasVideo = hasVideo;
		this.connection = connection;
		this.name = name;
	}

	public String getStreamId() {
		return this.streamId;
	}

	public boolean hasAudio() {
		return this.hasAudio;
	}

	public boolean hasVideo() {
		return this.hasVideo;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object o) {
		// getStreamId() is dereferenced, so a Stream with a null id throws NullPointerException
		// here and in hashCode.
		return o instanceof Stream && getStreamId().equals(((Stream) o).getStreamId());
	}

	@Override
	public int hashCode() {
		return getStreamId().hashCode();
	}
}
