/*
 * Callbacks the selector bus runs on worker threads for received buffers and closed channels.
 */
package com.opentok.io;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;

public interface ReadHandler {
	public void onReadDone(Channel channel, ByteBuffer buffer);
	
	public void onChannelClosed(Channel channel); 

}
