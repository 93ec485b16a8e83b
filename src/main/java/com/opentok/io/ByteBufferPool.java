/*
 * Shares a pool of byte buffers across threads, allocating a 4096-byte heap buffer only when none
 * is waiting.
 */
package com.opentok.io;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteBufferPool {

    static private ConcurrentLinkedQueue<ByteBuffer> buffers;
    
    
    static {
        buffers = new ConcurrentLinkedQueue<ByteBuffer>();
    }
    
    public static ByteBuffer borrowBuffer() {
        ByteBuffer buffer = buffers.poll();
        if (null == buffer) {
            buffer = ByteBuffer.allocate(4096);
        }
        // Resets position and limit so a returned buffer is fully writable.
        buffer.clear();
        return buffer;
    }
    
    public static void returnBuffer (ByteBuffer buffer) {
        buffers.offer(buffer);
    }
    
}
