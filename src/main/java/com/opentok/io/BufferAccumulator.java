/*
 * Collects buffers read from one channel in arrival order, appending each new buffer's bytes onto
 * the last queued one when they fit.
 */
package com.opentok.io;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class BufferAccumulator {

    private LinkedBlockingDeque<ByteBuffer> queue;

    public BufferAccumulator() {
        this.queue = new LinkedBlockingDeque<ByteBuffer>();
    }

    public synchronized void offer(ByteBuffer b) {
        ByteBuffer last = this.queue.pollLast();
        if (null == last) {
            this.queue.offerLast(b);
        } else if (last.remaining() >= b.position()) {
            b.flip();
            last.put(b);
            this.queue.offerLast(last);
        } else {
            this.queue.offerLast(last);
            this.queue.offerLast(b);
        }
    }

    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    public ByteBuffer poll() {
        return this.queue.pollFirst();
    }

}
