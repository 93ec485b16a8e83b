/*
 * Holds a fixed description of one media stream: its id, creation time, audio and video flags,
 * owning connection id and name. Each constructor fills a different subset of these and parses the
 * creation time from a string; only getters follow, so nothing changes after construction.
 */
package com.galtavik.rumor.client;

public class StreamDescription {
	private String streamId;
	/**
	 * Boxed, but every constructor sets it, so getCreationTime never returns null.
	 */
	private Long creationTime;
	private boolean hasVideo;
	private boolean hasAudio;
	private String connectionId;
	private String name;

	public String getName() {
		return name;
	}


	public String getConnectionId() {
		return connectionId;
	}
	
	
	/**
	 * @param streamId
	 * @param creationTime String time since the EPOCH
	 * @param connectionId
	 */
	public StreamDescription(String streamId, String creationTime, String connectionId) {
		this.streamId = streamId;
		this.connectionId = connectionId;
		// Long.parseLong throws NumberFormatException for null or non-numeric text, so
		// "1350000000000" is kept while "abc" or null becomes 0; each constructor repeats this
		// fallback.
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch(NumberFormatException nfe) {
			this.creationTime = Long.parseLong("0");
		}
	}
	
	/**
	 * Leaves name null.
	 */
	public StreamDescription(String streamId, String creationTime, boolean hasAudio, boolean hasVideo, String connectionId) {
		this.streamId = streamId;
		this.connectionId = connectionId;
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch(NumberFormatException nfe) {
			this.creationTime = Long.parseLong("0");
		}
		this.hasAudio = hasAudio;
		this.hasVideo = hasVideo;
	}
	
	public StreamDescription(String streamId, String creationTime, boolean hasAudio, boolean hasVideo, String connectionId, String name) {
		this.streamId = streamId;
		this.connectionId = connectionId;
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch(NumberFormatException nfe) {
			this.creationTime = Long.parseLong("0");
		}
		this.hasAudio = hasAudio;
		this.hasVideo = hasVideo;
		this.name = name;
	}
	
	/**
	 * Leaves connectionId and name null and both media flags false.
	 */
	public StreamDescription(String streamId, String creationTime) {
		this.streamId = streamId;
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch(NumberFormatException nfe) {
			this.creationTime = Long.parseLong("0");
		}		
	}
	
	/**
	 * Leaves connectionId and name null.
	 */
	public StreamDescription(String streamId, String creationTime, boolean hasAudio, boolean hasVideo) {
		this.streamId = streamId;
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch(NumberFormatException nfe) {
			this.creationTime = Long.parseLong("0");
		}		
		this.hasAudio = hasAudio;
		this.hasVideo = hasVideo;
	}

	public Long getCreationTime() {
		return creationTime;
	}
	

	public String getStreamId() {
		return streamId;
	}

	public boolean isHasVideo() {
		return hasVideo;
	}

	public boolean isHasAudio() {
		return hasAudio;
	}
	
}
