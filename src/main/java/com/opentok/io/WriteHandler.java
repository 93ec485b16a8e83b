/*
 * Callbacks a writer receives when a queued buffer is written or refused, or its channel closes.
 */
package com.opentok.io;

import java.nio.ByteBuffer;
import java.nio.channels.Channel;

public interface WriteHandler {
    public void onWriteDone(Channel channel, ByteBuffer buffer);
    public void onChannelClosed(Channel channel);
    public void onWriteCancelled(Channel channel, ByteBuffer buffer);
}
