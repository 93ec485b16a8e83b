/*
 * Public subclass that exposes Connection's constructor, building a connection from its id,
 * creation time and data.
 */
package com.opentok.impl;

import com.opentok.android.Connection;

public class ConnectionImpl extends Connection {

	public ConnectionImpl(String connectionId, long creationTime, String data) {
		super(connectionId, creationTime, data);
	}
}
