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

public class AsyncSelectionIOBus implements Runnable {
	private Selector selector;
	private ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("opentok-io-selector");
			return thread;
		}
	});
	private ExecutorService workerExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("opentok-io-worker");
			return thread;
		}
	});
	private ConcurrentHashMap<SelectionKey,ReadHandler> readHandlers;
	private ConcurrentHashMap<Object, Lock> handlerLocks;
	private ConcurrentLinkedQueue<ReadRequest> readRequests;
	private ConcurrentHashMap<Channel, LinkedList<WriteRequest>> writeQueues;
    private ConcurrentLinkedQueue<WriteRequest> writeRequests;

    private static AsyncSelectionIOBus instance;

	private AsyncSelectionIOBus() throws IOException {
        selector = Selector.open();
		readHandlers = new ConcurrentHashMap<SelectionKey,ReadHandler>();
        handlerLocks = new ConcurrentHashMap<Object, Lock>();
		readRequests = new ConcurrentLinkedQueue<ReadRequest>();
        writeRequests = new ConcurrentLinkedQueue<WriteRequest>();
        writeQueues = new ConcurrentHashMap<Channel, LinkedList<WriteRequest>>();
		ioExecutor.submit(this);
	}

    public static synchronized AsyncSelectionIOBus getInstance() {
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
		if (!channel.isOpen()) throw new ClosedChannelException();

		ReadRequest request = new ReadRequest();
		request.channel = channel;
        request.readHandler = readHandler;
        readRequests.offer(request);
        selector.wakeup();
	}

	private void processReadRequest(ReadRequest request)
			throws ClosedChannelException {
		SelectableChannel channel = request.channel;
        ReadHandler readHandler = request.readHandler;
        SelectionKey selKey;
		if (channel.isRegistered()) {
			selKey = channel.keyFor(selector);
		} else {
			selKey = channel.register(selector, 0);
		}
		readHandlers.put(selKey, readHandler);
        handlerLocks.put(readHandler, new ReentrantLock(true));
		selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
	}

	public void write(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler)
		throws ClosedChannelException {
		if (!channel.isOpen()) throw new ClosedChannelException();

        WriteRequest writeRequest = WriteRequest.createInstance(channel, buffer, writeHandler);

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
        try {
            while (true) {
                selector.select();
    			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

	    		while (keys.hasNext()) {
		    		SelectionKey selKey = keys.next();
    	    		keys.remove();
    	    		processSelectionKey(selKey);
			    }

                while (!writeRequests.isEmpty()) {
                    try {
                        this.processWriteRequest(writeRequests.poll());
        			} catch (ClosedChannelException cce) {
                        // it is OK if the channel was closed
                        cce.printStackTrace();
        			}
                }

			    while (!readRequests.isEmpty()) {
                    try {
                        this.processReadRequest(readRequests.poll());
        			} catch (ClosedChannelException cce) {
                        // it is OK if the channel was closed
                        cce.printStackTrace();
        			}
                }
            }
        } catch (Exception e) {
            System.out.println("wtf?");
            e.printStackTrace();
        }
    }

	private void processSelectionKey(SelectionKey selKey) {
		// Since the ready operations are cumulative,
		// need to check readiness for each operation
		if (selKey.isValid() && selKey.isReadable()) {
			// Get channel with bytes to read
			readKey(selKey);
		}
		if (selKey.isValid() && selKey.isWritable()) {
			// Get channel that's ready for more bytes
			writeKey(selKey);
		}
	}

	private void writeKey(SelectionKey selKey) {
		ByteChannel channel = (ByteChannel) selKey.channel();
        LinkedList<WriteRequest> writeQueue = writeQueues.get(channel);
        if (writeQueue == null) {
            System.out.println("no known write queue for channel " + channel);
            return;
        }

        WriteRequest request = writeQueue.poll();
        if (request == null || request.buffer == null) {
            System.out.println("no known bytebuffers queued for write. we should remove write interest here?");
            return;
        }

		try {
			channel.write(request.buffer);
            if (request.buffer.remaining() > 0) {
                writeQueue.addFirst(request);
            } else {
                // done with this request
                if (writeQueue.isEmpty()) {
                    // nothing left in writequeue, remove interest
                    selKey.interestOps(selKey.interestOps() & (~SelectionKey.OP_WRITE));
                }

                WriteHandler handler = request.writeHandler;
                if (handler != null) workerExecutor.submit(WriteHandlerTask.createInstance(handler, channel, request.buffer));
                WriteRequest.returnInstance(request);
            }
		} catch (IOException e) {
            e.printStackTrace();
			purgeSelectionKey(selKey);
		}
	}

	private void readKey(SelectionKey selKey) {
		// Get channel with bytes to read
		ByteChannel channel = (ByteChannel) selKey.channel();
		// Get allocated buffer to efficiently use memory
		ByteBuffer buffer = ByteBufferPool.borrowBuffer();
		// Clear any existing bytes in the buffer
		buffer.clear();
		// Read available bytes into the buffer
		int bytesIn = 0;
		try {
			bytesIn = channel.read(buffer);
		} catch (ClosedChannelException cce) {
			purgeSelectionKey(selKey);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bytesIn == -1) {
			System.out.println("Channel EOF : " + channel);
			purgeSelectionKey(selKey);
		} else if (bytesIn > 0) {
			// fetch the corresponding handler
			ReadHandler handler = readHandlers.get(selKey);
            Lock lock = handlerLocks.get(handler);
			// execute the handler in another thread
			if (handler != null && lock != null) {
				workerExecutor.submit(new ReadHandlerTask(handler, channel, buffer, lock));
			} else {
				System.out.println("I'm reading for a nonexistent handler. What has my life come to?");
			}
		}
	}

	private void purgeSelectionKey(SelectionKey key) {
		System.out.println(String.format("Purging Key %s (channel=%s)", key, key.channel()));
		ReadHandler handler = readHandlers.remove(key);
        if (handler != null) handlerLocks.remove(handler);
		key.cancel();
        writeQueues.remove(key.channel());
		try {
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

        public ReadHandlerTask(ReadHandler handler, ByteChannel channel,
                ByteBuffer buffer, Lock lock) {
            this.handler = handler;
            this.channel = channel;
            this.buffer = buffer;
            this.lock = lock;
        }

        @Override
        public void run() {
            if (handler != null && channel != null && buffer != null) {
                lock.lock();
                try {
                    handler.readDone(channel, buffer);
                } finally {
                    lock.unlock();
                }
            } else {
                System.out.println("Warning: invalid readhandler task aborted");
            }
        }
    }

    private static class WriteHandlerTask implements Runnable {
        private WriteHandler handler;
        private ByteChannel channel;
        private ByteBuffer buffer;

        private static ConcurrentLinkedQueue<WriteHandlerTask> taskCache = new ConcurrentLinkedQueue<WriteHandlerTask>();

        public static WriteHandlerTask createInstance(WriteHandler handler, ByteChannel channel, ByteBuffer buffer) {
            WriteHandlerTask task = taskCache.poll();
            if (task == null) task = new WriteHandlerTask();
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
            if (handler != null && channel != null && buffer != null) {
                handler.writeDone(channel, buffer);
            } else {
                System.out.println("Warning: invalid writehandler task aborted");
            }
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

        public static WriteRequest createInstance(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler) {
            WriteRequest request = objectCache.poll();
            if (request == null) request = new WriteRequest();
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
