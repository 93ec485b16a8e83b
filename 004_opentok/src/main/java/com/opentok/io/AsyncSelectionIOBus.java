package com.opentok.io;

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
 *
 * Provides multiplexed non-blocking io over selectable channels.
 * - does reading over the registered channels
 * - does writing over the registered channels
 * - dispatches completion handlers on worker threads;
 * 
 *
 */

public class AsyncSelectionIOBus implements Runnable {
	
	private Selector selector;
	private ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new ThreadFactory(){
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("opentok-async-io-selector");
			return t;
		}
	});
	// one worker, so that the reads of a channel reach its handler in the order they were read
	private ExecutorService workerExecutor = Executors.newFixedThreadPool(1,new ThreadFactory(){
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("opentok-async-io-worker");
			return t;
		}
	});
	
	private ConcurrentHashMap<SelectionKey,ReadHandler> readHandlers;
	private ConcurrentHashMap<Object,Lock> handlerLocks;
	private ConcurrentLinkedQueue<ReadRequest> readRequests;
	private ConcurrentHashMap<Channel,LinkedList<WriteRequest>> writeQueues;
	private ConcurrentLinkedQueue<WriteRequest> writeRequests;
	
	private static AsyncSelectionIOBus instance;
	
	private AsyncSelectionIOBus() throws IOException {
		this.selector = Selector.open();
		this.readHandlers = new ConcurrentHashMap<SelectionKey,ReadHandler>();
		this.handlerLocks = new ConcurrentHashMap<Object,Lock>();
		this.readRequests = new ConcurrentLinkedQueue<ReadRequest>();
		this.writeRequests = new ConcurrentLinkedQueue<WriteRequest>();
		this.writeQueues = new ConcurrentHashMap<Channel,LinkedList<WriteRequest>>();
		ioExecutor.submit(this);
	}

	/**
	 * Opens the bus once, on the first call. If Selector.open fails, this returns null and the
	 * next call tries again.
	 */
	public synchronized static AsyncSelectionIOBus getInstance() {
		if (instance==null) {
			try {
				instance = new AsyncSelectionIOBus();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * Only queues the request. Registration and interest changes are left to the selector thread
	 * in run, so all key work happens on one thread.
	 */
	public void read(final SelectableChannel channel, final ReadHandler readHandler) throws ClosedChannelException {
		if (!channel.isOpen()) {
			throw new ClosedChannelException();
		}
		final ReadRequest r = new ReadRequest();
		r.channel = channel;
		r.readHandler = readHandler;
		readRequests.offer(r);
		// Makes a blocked select() return, so the request is applied in this round and not at the
		// next I/O event.
		this.selector.wakeup();
	}
	
	private void processReadRequest(ReadRequest readRequest) throws ClosedChannelException {
		SelectableChannel channel = readRequest.channel;
		ReadHandler readHandler = readRequest.readHandler;
		SelectionKey selKey;
		if (channel.isRegistered()) {
			selKey = channel.keyFor(selector);
		} else {
			// Registers with no interest first. The OR below then adds OP_READ without dropping an
			// OP_WRITE already set by a pending write.
			selKey = channel.register(selector,0);
		}
		readHandlers.put(selKey,readHandler);
		// A fair lock per handler. ReadHandlerTask holds it around readDone, so two reads for the
		// same handler never run at once. Registering the same handler again replaces its lock.
		this.handlerLocks.put(readHandler,new ReentrantLock(true));
		selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
	}

	public void write(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler) throws ClosedChannelException {
		if (!channel.isOpen()) {
			throw new ClosedChannelException();
		}
		WriteRequest writeRequest = WriteRequest.createInstance(channel,buffer,writeHandler);
		writeRequests.offer(writeRequest);
		this.selector.wakeup();
	}

	/**
	 * Runs only on the selector thread. writeKey and purgeSelectionKey are also called only from
	 * run, so the plain LinkedList queues are never touched by two threads.
	 */
	private void processWriteRequest(WriteRequest writeRequest) throws ClosedChannelException {
		SelectableChannel channel = writeRequest.channel;
		SelectionKey selKey = null;
		if (channel.isRegistered()) {
			selKey = channel.keyFor(selector); 
		} else {
			selKey = channel.register(selector,0);
		}
		LinkedList<WriteRequest> writeQueue = writeQueues.get(channel);
		if (writeQueue==null) {
			writeQueue = new LinkedList<WriteRequest>();
			writeQueues.put(channel,writeQueue);
		}
		writeQueue.offer(writeRequest);
		// Write interest stays on until writeKey drains the queue. A later request sets it again.
		selKey.interestOps(selKey.interestOps() | SelectionKey.OP_WRITE);
	}

	public void run() {
		// a failing round (a key cancelled meanwhile, a channel that cannot be registered) is
		// reported and the loop goes on, as every channel of the bus depends on it
		while (true) {
			try {
				selector.select();
				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				while (i.hasNext()) {
					final SelectionKey selKey = i.next();
					// The selector never clears its selected-key set itself. Without this remove,
					// the key would be handled again after the next select().
					i.remove();
					processSelectionKey(selKey);
				}
				// process the pending write and read requests
				while (!writeRequests.isEmpty()) {
					try {
						processWriteRequest(writeRequests.poll());
					} catch (ClosedChannelException cce) {
						cce.printStackTrace();
					}
				}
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
		if (selKey.isValid() && selKey.isReadable()) {
			readKey(selKey);
		}
		// Checked again because readKey may have purged, and so cancelled, this key just above.
		if (selKey.isValid() && selKey.isWritable()) {
			writeKey(selKey);
		}
	}

	private void writeKey(SelectionKey selKey) {
		// Registered channels must be ByteChannels. Any other kind fails here, and run catches it
		// as a failing round.
		ByteChannel channel = (ByteChannel) selKey.channel();
		
		// 1. Get the appropriate write queue for this channel
		LinkedList<WriteRequest> writeQueue = writeQueues.get(channel);
		
		// 1a. no write queue is known for this channel
		if (writeQueue==null) {
			System.out.println("no known write queue for channel " + channel);
			return;
		}
		
		WriteRequest writeRequest = writeQueue.poll();
		
		// 2. Write to the channel the corresponding bytebuffer contents ;
		// 2a. Validate the write request and its associated bytebuffer
		if (writeRequest == null || writeRequest.buffer==null) {
			System.out.println("no known bytebuffers queued for write. we should remove write interest here?");
			return;
		}

		try {
            		
			// 3. write out the buffer
			channel.write(writeRequest.buffer);
			
			// 4. If even after writing our bytebuffer has data remaining,
			// put the bytebuffer back into the queue FIRST and 
			// don't do anything else; wait until the bytebuffer is emptied.
			if (writeRequest.buffer.remaining() > 0) {
				// The partly written buffer goes back to the head, so bytes of later requests
				// never overtake it. Interest stays on and the rest is written on the next
				// writable event.
				writeQueue.addFirst(writeRequest);				
			}
			
			// 5. If queue is empty, stop listening to write events
			else { 
				if (writeQueue.isEmpty()) {
					// Cleared only once nothing is left queued. Otherwise the selector would
					// report the idle channel as writable on every round.
					selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_WRITE);
				}

				// 7. Invoke any write handler for this request
				WriteHandler writeHandler = writeRequest.writeHandler;
				if (writeHandler!=null) {
					workerExecutor.submit(WriteHandlerTask.createInstance(writeHandler,channel,writeRequest.buffer));
				}
				
				// 8. Return the WriteRequest instance to the shared cache. We need to make
				// sure not to use it after this point unless we have retrieved another write request object
				WriteRequest.returnInstance(writeRequest);
			}

		} catch (IOException e) {
			e.printStackTrace();
			final WriteHandler writeHandler = writeRequest.writeHandler;
			if (writeHandler!=null) {
				workerExecutor.submit(new Runnable() {
					public void run() {
						writeHandler.onChannelClosed(channel);
					}
				});
			}
			// Closes the channel and drops every write still queued for it. Their handlers are not
			// called.
			purgeSelectionKey(selKey);
		}

	}
	
	private void readKey(SelectionKey selKey) {
		ByteChannel readChannel = (ByteChannel) selKey.channel();
		// The filled buffer is passed on to the read handler.
		ByteBuffer readBuffer = ByteBufferPool.borrowBuffer();
		readBuffer.clear();
		int bytesIn = 0;
		try {
			bytesIn = readChannel.read(readBuffer);
		} catch (ClosedChannelException cce) {
			purgeSelectionKey(selKey);			
		} catch (IOException e) {
			e.printStackTrace();
			purgeSelectionKey(selKey);
		}
		// When read throws, bytesIn stays 0, so a key purged above dispatches nothing.
		if (bytesIn==-1) {
			System.out.println("Channel EOF : " + readChannel);
			purgeSelectionKey(selKey);
		} else if (bytesIn>0) {
			ReadHandler handler = readHandlers.get(selKey);
			Lock lock = handlerLocks.get(handler);
			if (handler==null || lock==null) {
				System.out.println("I'm reading for a nonexistent handler. What has my life come to?");
				return;
			}
			// The single worker runs tasks in submit order. So a channel's reads reach its handler
			// in the order they were read.
			workerExecutor.submit(new ReadHandlerTask(handler,readChannel,readBuffer,lock));
		}
	}
	
	/**
	 * The handler and its lock are removed first, so a read still in flight finds no handler and
	 * is dropped.
	 */
	private void purgeSelectionKey(SelectionKey key) {
		System.out.println(String.format("Purging Key %s (channel=%s)",key,key.channel()));
		ReadHandler handler = this.readHandlers.remove(key);
		if (handler!=null) {
			this.handlerLocks.remove(handler);
		}
		// cancel it
		key.cancel();
		// remove all pending writes
		this.writeQueues.remove(key.channel());
		try {
			// Closing the channel also ends its registration with this selector.
			key.channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static class ReadHandlerTask implements Runnable {
		
		private ReadHandler handler;
		private ByteChannel channel;
		private ByteBuffer buffer;
		private Lock lock;

		public ReadHandlerTask(ReadHandler handler, ByteChannel channel, ByteBuffer buffer, Lock lock) {
			this.handler = handler;
			this.channel = channel;
			this.buffer = buffer;
			this.lock = lock;
		}
		
		public void run() {
			if (handler==null || channel==null || buffer==null) {
				System.out.println("Warning: invalid readhandler task aborted");
				return;
			}
			lock.lock();
			try {
				handler.readDone(channel, buffer);
			} finally {
				lock.unlock();
			}
		}
		
	}

	private static class WriteHandlerTask implements Runnable {
		
		private WriteHandler handler;
		private ByteChannel channel;
		private ByteBuffer buffer;
		private static ConcurrentLinkedQueue<WriteHandlerTask> taskCache = new ConcurrentLinkedQueue<WriteHandlerTask>();

		public WriteHandlerTask() {
		}
		
		public static WriteHandlerTask createInstance(WriteHandler handler, ByteChannel channel, ByteBuffer buffer) {
			WriteHandlerTask task = taskCache.poll();
			if (task==null) {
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
		
		public void run() {
			if (handler==null || channel==null || buffer==null) {
				System.out.println("Warning: invalid writehandler task aborted");
			} else {
				// Invoke the handler; the handler needs to check its own synchronicity
				handler.writeDone(channel,buffer);
			}
			// The task goes back to the cache after use. createInstance then overwrites all three
			// fields, so no state leaks from one write to the next.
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
		
		/**
		 * Instances are recycled through objectCache. Every field is set here, so a reused request
		 * carries nothing from its earlier use.
		 */
		public static WriteRequest createInstance(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler) {
			WriteRequest request = objectCache.poll();
			if (request==null) {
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
	
}
