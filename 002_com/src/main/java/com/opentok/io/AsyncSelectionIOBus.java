package com.opentok.io;

import com.opentok.runtime.Workers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every register call and interest change runs on the one selector thread; other threads only
 * queue requests and wake the selector, because register blocks while a select is in progress.
 */
public class AsyncSelectionIOBus implements Runnable {

	private Selector selector;

	// single thread that runs the selector loop
	private ExecutorService ioExecutor = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					thread.setName("opentok-io-selector");
					return thread;
				}
			});

	private ExecutorService workerExecutor = Workers.getExecutorService();

	private ConcurrentHashMap<SelectionKey, ReadHandler> readHandlers;
	private ConcurrentHashMap<SelectionKey, BufferAccumulator> readChannelAccumulators;
	private ConcurrentHashMap<ReadHandler, Lock> readHandlerLocks;

	private ConcurrentLinkedQueue<ReadRequest> readRequests;

	private ConcurrentHashMap<Channel, LinkedList<WriteRequest>> writeQueues;
	private ConcurrentLinkedQueue<WriteRequest> writeRequests;

	// singleton
	private static AsyncSelectionIOBus instance;

	private AsyncSelectionIOBus() throws IOException {
		selector = Selector.open();
		readHandlers = new ConcurrentHashMap<SelectionKey, ReadHandler>();
		readChannelAccumulators = new ConcurrentHashMap<SelectionKey, BufferAccumulator>();
		readHandlerLocks = new ConcurrentHashMap<ReadHandler, Lock>();
		readRequests = new ConcurrentLinkedQueue<AsyncSelectionIOBus.ReadRequest>();
		writeRequests = new ConcurrentLinkedQueue<AsyncSelectionIOBus.WriteRequest>();
		writeQueues = new ConcurrentHashMap<Channel, LinkedList<WriteRequest>>();

		// The loop never returns, so it holds the single I/O thread for the life of the process.
		ioExecutor.submit(this);
	}

	/**
	 * Returns null if the selector cannot be opened; the next call tries again.
	 */
	public synchronized static AsyncSelectionIOBus getInstance() {
		if (instance == null) {
			try {
				instance = new AsyncSelectionIOBus();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	public void read(SelectableChannel channel, ReadHandler readHandler)
			throws ClosedChannelException {
		if (!channel.isOpen()) {
			throw new ClosedChannelException();
		}

		ReadRequest request = new ReadRequest();
		request.channel = channel;
		request.readHandler = readHandler;
		readRequests.offer(request);
		// Wakes the blocked select so the loop drains this request promptly.
		selector.wakeup();

	}

	private void processReadRequest(ReadRequest request)
			throws ClosedChannelException {
		SelectableChannel channel = request.channel;
		ReadHandler readHandler = request.readHandler;
		SelectionKey selKey = null;

		if (channel.isRegistered()) {
			selKey = channel.keyFor(selector);
		} else {
			// Registered with no interest; read interest is added only after the maps below are
			// filled, so readKey always finds an accumulator.
			selKey = channel.register(selector, 0);
		}

		// remember the receiver for this selection key, so we can route the
		// results later
		readHandlers.put(selKey, readHandler);
		// A repeat read request replaces the accumulator and lock; buffers left in the old
		// accumulator are no longer reached through the key.
		readChannelAccumulators.put(selKey, new BufferAccumulator());
		readHandlerLocks.put(readHandler, new ReentrantLock(true));
		// add the read interest to the selection key.
		selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);

	}

	public void write(SelectableChannel channel, ByteBuffer buffer,
			WriteHandler writeHandler) throws ClosedChannelException {

		if (!channel.isOpen()) {
			throw new ClosedChannelException();
		}

		WriteRequest writeRequest = WriteRequest.createInstance(channel,
				buffer, writeHandler);

		writeRequests.offer(writeRequest);
		selector.wakeup();

	}

	private void processWriteRequest(WriteRequest request)
			throws ClosedChannelException {

		SelectableChannel channel = request.channel;

		SelectionKey selKey = null;
		if (channel.isRegistered()) {
			selKey = channel.keyFor(selector);
		} else {
			selKey = channel.register(selector, 0);
		}

		// add this bytebuffer to the queue of ByteBuffers to be written on this
		// channel, and queue for write.
		// Note that we only ever have one write select interest on each channel.
		LinkedList<WriteRequest> writeQueue = writeQueues.get(channel);
		if (writeQueue == null) {
			writeQueue = new LinkedList<WriteRequest>();
			writeQueues.put(channel, writeQueue);
		}
		writeQueue.offer(request);
		selKey.interestOps(selKey.interestOps() | SelectionKey.OP_WRITE);
	}

	@Override
	public void run() {

		// a failing round (a key cancelled meanwhile, a channel that cannot be registered) is
		// reported and the loop goes on, as every channel of the bus depends on it
		while (true) {
			try {
				selector.select();

				Iterator<SelectionKey> keys = selector.selectedKeys()
						.iterator();
				while (keys.hasNext()) {
					SelectionKey selKey = keys.next();
					// The selector never clears its selected set itself; a key left in it would be
					// handled again on the next round.
					keys.remove();
					processSelectionKey(selKey);

				}

				// process pending writes
				while (!writeRequests.isEmpty()) {
					try {
						processWriteRequest(writeRequests.poll());
					} catch (ClosedChannelException cce) {
						cce.printStackTrace();
					}
				}

				// process pending reads
				while (!readRequests.isEmpty()) {
					try {
						processReadRequest(readRequests.poll());
					} catch (ClosedChannelException cce) {
						cce.printStackTrace();
					}
				}
			} catch (Exception e) {
				System.out.println("wtf?");
				e.printStackTrace();
				// go round again at once: requests and keys after the failing one still wait
				selector.wakeup();
			}
		}

	}

	private void processSelectionKey(SelectionKey selKey) {

		// isValid is checked again before the write step, since readKey may have purged the key,
		// and isWritable on a cancelled key throws.
		if (selKey.isValid() && selKey.isReadable()) {
			readKey(selKey);
		}

		// if there's something to write, get cranking
		if (selKey.isValid() && selKey.isWritable()) {
			writeKey(selKey);
		}
	}

	private void writeKey(SelectionKey selKey) {
		ByteChannel channel = (ByteChannel) selKey.channel();
		LinkedList<WriteRequest> writeQueue = writeQueues.get(channel);
		if (writeQueue == null) {
			// no known write queue.
			System.out.println("no known write queue for channel " + channel);
			return;
		}

		// One buffer per writable event; a partial write goes back at the head so the bytes keep
		// their order.
		WriteRequest request = writeQueue.poll();
		if ((request == null) || (request.buffer == null)) {
			// no known bytebuffers queued for this channel.
			System.out
					.println("no known bytebuffers queued for write. we should remove write interest here?");
			return;
		}

		try {
			channel.write(request.buffer);

			if (request.buffer.remaining() > 0) {
				// didnt write the whole buffer? put this request back on the
				// queue.
				writeQueue.addFirst(request);
			} else {

				// write finished on this bytebuffer.
				if (writeQueue.isEmpty()) {
					// out of writes for this connection. remove interest.
					selKey.interestOps(selKey.interestOps()
							& ~SelectionKey.OP_WRITE);
				}

				// notify the handler. design note: workers process this so we
				// dont
				// possibly block here.
				WriteHandler handler = request.writeHandler;
				if (handler != null) {
					workerExecutor.submit(WriteHandlerTask.createInstance(
							handler, channel, request.buffer));
				}
				// The handler task holds its own reference to the buffer, so recycling the request
				// here leaves the callback's buffer untouched.
				WriteRequest.returnInstance(request);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (request.writeHandler != null) {
				final WriteHandler myWriteHandler = request.writeHandler;
				workerExecutor.submit(new Runnable() {
					public void run() {
						myWriteHandler.onChannelClosed(channel);
					}
				});

			}
			purgeSelectionKey(selKey);
		}

	}

	private void readKey(SelectionKey selKey) {
		ByteChannel readChannel = (ByteChannel) selKey.channel();

		// After an IOException bytesIn stays 0, so once the key is purged nothing else happens
		// below.
		ByteBuffer readBuffer = ByteBufferPool.borrowBuffer();
		readBuffer.clear();
		int bytesIn = 0;
		try {
			bytesIn = readChannel.read(readBuffer);

		} catch (IOException e) {
			e.printStackTrace();
			purgeSelectionKey(selKey);
		}

		// The buffer is queued as read and not flipped, so its position marks the end of the
		// received bytes.
		if (bytesIn == -1) {
			// EOF - abort
			System.out.println("Channel EOF : " + readChannel);
			purgeSelectionKey(selKey);
		} else if (bytesIn > 0) {
			// stash this buffer in the accumulator
			readChannelAccumulators.get(selKey).offer(readBuffer);

			// TODO: look for flow control here - how do we know if the walls
			// are crumbling?

			// submit this selkey to be processed by a handler
			workerExecutor.submit(new ReadHandlerTask(selKey));

		}

	}

	/**
	 * One task per readable event, but each drains the whole accumulator, so a later task may find
	 * nothing and simply return.
	 */
	private class ReadHandlerTask implements Runnable {
		private SelectionKey selKey;

		public ReadHandlerTask(SelectionKey selKey) {
			this.selKey = selKey;
		}

		@Override
		public void run() {
			ReadHandler handler = readHandlers.get(selKey);
			// Any lookup can be null once the key was purged meanwhile; the task then aborts.
			final Lock lock = (handler == null) ? null : readHandlerLocks.get(handler);
			final Channel channel = selKey.channel();
			BufferAccumulator accumulator = readChannelAccumulators
					.get(selKey);

			if ((handler == null) || (channel == null) || (accumulator == null)
					|| (lock == null)) {
				// invalid task.
				System.out.println("Warning: invalid readhandler, task aborted");
				return;
			}
			// wait for a task that is still delivering: it may have found the accumulator
			// empty before this task's buffer came
			lock.lock();
			try {
				ByteBuffer buffer = accumulator.poll();
				while (buffer != null) {
					handler.onReadDone(channel, buffer);
					buffer = accumulator.poll();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private static class WriteHandlerTask implements Runnable {
		private WriteHandler handler;
		private ByteChannel channel;
		private ByteBuffer buffer;

		/**
		 * A task puts itself back after run, so an instance must be submitted once only.
		 */
		private static ConcurrentLinkedQueue<WriteHandlerTask> taskCache = new ConcurrentLinkedQueue<WriteHandlerTask>();

		public static WriteHandlerTask createInstance(WriteHandler handler,
				ByteChannel channel, ByteBuffer buffer) {
			WriteHandlerTask task = taskCache.poll();
			if (task == null) {
				task = new WriteHandlerTask();
			}
			task.handler = handler;
			task.channel = channel;
			task.buffer = buffer;
			return task;
		}

		public static void returnInstance(WriteHandlerTask task) {
			taskCache.offer(task);
		}

		@Override
		public void run() {
			if ((handler == null) || (channel == null) || (buffer == null)) {
				// invalid task.
				System.out
						.println("Warning: invalid writehandler task aborted");
			} else {
				handler.onWriteDone(channel, buffer);
			}

			// Fields are not cleared, so a pooled task keeps the last handler and buffer until it
			// is reused.
			returnInstance(this);
		}

	}

	private static class ReadRequest {
		SelectableChannel channel;
		ReadHandler readHandler;
	}

	private static class WriteRequest {
		public SelectableChannel channel;
		public ByteBuffer buffer;
		public WriteHandler writeHandler;

		private static ConcurrentLinkedQueue<WriteRequest> objectCache = new ConcurrentLinkedQueue<WriteRequest>();

		public static WriteRequest createInstance(SelectableChannel channel,
				ByteBuffer buffer, WriteHandler writeHandler) {
			WriteRequest request = objectCache.poll();
			if (request == null) {
				request = new WriteRequest();
			}

			request.buffer = buffer;
			request.channel = channel;
			request.writeHandler = writeHandler;
			return request;
		}

		public static void returnInstance(WriteRequest instance) {
			objectCache.offer(instance);
		}

	}

	/**
	 * Runs on the selector thread. Queued writes are dropped without any write callback; only the
	 * read handler hears of the close, on a worker thread.
	 */
	private void purgeSelectionKey(SelectionKey key) {
		System.out.println(String.format("Purging Key %s (channel=%s)", key,
				key.channel()));
		final ReadHandler handler = readHandlers.remove(key);
		readChannelAccumulators.remove(key);
		if (handler != null) {
			workerExecutor.submit(new Runnable() {
				@Override
				public void run() {
					handler.onChannelClosed(key.channel());
				}
			});
			readHandlerLocks.remove(handler);
		}
		// Cancelling first means the next select deregisters the channel.
		key.cancel();
		writeQueues.remove(key.channel());
		try {
			key.channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
