/*
 * Holds one connection's id, creation time and data string. Equality, ordering and hashing all use
 * the id alone, so equal connections hash alike and sort next to each other.
 */
package com.opentok.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection implements Comparable<Connection>{

	
	protected static Logger logger = LoggerFactory.getLogger("opentok-connection"); 
	protected String connectionId;
	protected long creationTime;
	protected String data;

	protected Connection(String connectionId, long creationTime, String data){
		this.connectionId = connectionId;
		this.creationTime = creationTime;
		this.data = data;
	}

	public String getConnectionId(){
		return this.connectionId;
	}
	
	public long getCreationTime(){
		return this.creationTime;
	}
	
	public boolean equals(Object o){
		if (o instanceof Connection){
			Connection c = (Connection) o;
			//the connection id alone determines equality
			if (this.getConnectionId().equals(c.getConnectionId()))
				return true;
		}
		return false;
	}

	@Override
	public int compareTo(Connection another) {
		// Orders ids lexically; this returns 0 exactly when equals returns true, so sorted sets
		// and hash sets agree on which connections are duplicates.
		return getConnectionId().compareTo(another.getConnectionId());
	}

	@Override
	public int hashCode() {
		return getConnectionId().hashCode();
	}
}
