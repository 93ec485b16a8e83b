package com.galtavik.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OpentokUtility {

	/**
	 * Returns the host name of this machine, or "localhost" if it has none.
	 */
	public static String getHostName() {
		// Only UnknownHostException falls back; any other exception propagates.
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
