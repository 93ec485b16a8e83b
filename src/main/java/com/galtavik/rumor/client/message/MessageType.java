/*
 * Short codes for rumor message kinds: subscribe, unsubscribe, message, connect and disconnect.
 */
package com.galtavik.rumor.client.message;

public class MessageType {
	
	public static final short SUBSCRIBE = 0;
	public static final short UNSUBSCRIBE = 1;
	public static final short MESSAGE = 2;
	public static final short CONNECT = 3;
	public static final short DISCONNECT = 4;

}
