package com.opentok.io;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;

public interface ReadHandler {
	
	public void readDone(Channel c, ByteBuffer b);

}
