package com.galtavik.rumor.client;

public class StreamDescription {
	private String streamId;
	private Long creationTime;

	public StreamDescription(String streamId, String creationTime) {
		this.streamId = streamId;
		try {
			this.creationTime = Long.parseLong(creationTime);
		} catch (NumberFormatException nfe) {
			this.creationTime = 0l;
		}
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public String getStreamId() {
		return streamId;
	}
}
