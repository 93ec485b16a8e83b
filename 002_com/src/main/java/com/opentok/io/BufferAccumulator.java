package com.opentok.io;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class BufferAccumulator {
	private LinkedBlockingDeque<ByteBuffer> queue;

	public BufferAccumulator() {
		queue = new LinkedBlockingDeque<ByteBuffer>();
	}

	public synchronized void offer(ByteBuffer b) {

		ByteBuffer last = queue.pollLast();
		if (null == last) {
			queue.offerLast(b);
		} else if (last.remaining() >= b.position()) {
			b.flip();
			last.put(b);
			queue.offerLast(last);
		} else {
			queue.offerLast(last);
			queue.offerLast(b);
		}
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public ByteBuffer poll() {
		return queue.pollFirst();
	}
}
