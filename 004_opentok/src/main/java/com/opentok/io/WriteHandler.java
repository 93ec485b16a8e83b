package com.opentok.io;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;

public interface WriteHandler {
	
	public void writeDone(Channel c, ByteBuffer b);

}
