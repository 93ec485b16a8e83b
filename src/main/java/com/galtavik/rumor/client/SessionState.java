/*
 * Mutable holder for a client session that keeps stream descriptions in the order they were added,
 * plus a connection count that is null until set.
 */
package com.galtavik.rumor.client;

import java.util.LinkedList;
import java.util.List;

public class SessionState {
	private List<StreamDescription> streams;
	private Integer connectionCount;

	public SessionState() {
		streams = new LinkedList<StreamDescription>();
	}

	public void addStream(StreamDescription stream) {
		streams.add(stream);
	}

	public List<StreamDescription> getStreams() {
		// Returns the internal list itself, so callers' edits change this session's streams.
		return streams;
	}

	public void setConnectionCount(Integer connectionCount) {
		this.connectionCount = connectionCount;
	}

	public Integer getConnectionCount() {
		return connectionCount;
	}
}
