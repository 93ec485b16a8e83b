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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Provides multiplexed non-blocking io over selectable channels.
 * - does reading over the registered channels
 * - does writing over the registered channels
 * - dispatches completion handlers on worker threads;
 * 
 * TODO: Do I need to handle other Selectable Channel Types?
 * 
 */
public class AsyncSelectionIOBus implements Runnable {

    private static Logger log = LoggerFactory.getLogger("opentok-io");
    
    private Selector selector;

    // single thread that runs the selector loop
    private ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task);
            thread.setName("opentok-io-selector");
            return thread;
        }
    });

    /**
     * Completion handlers run on this shared worker pool, so handler code never runs on, or
     * blocks, the selector thread.
     */
    private ExecutorService workerExecutor = Workers.getExecutorService();

    private ConcurrentHashMap<SelectionKey, ReadHandler> readHandlers;

    private ConcurrentHashMap<SelectionKey, BufferAccumulator> readChannelAccumulators;

    /**
     * One lock per handler serializes every delivery to that handler. The locks are fair, so
     * waiting tasks enter in arrival order.
     */
    private ConcurrentHashMap<ReadHandler, Lock> readHandlerLocks;

    /**
     * Callers only queue requests; channels are registered on the selector thread alone, because
     * registering from another thread blocks while a select is in progress.
     */
    private ConcurrentLinkedQueue<ReadRequest> readRequests;

    /**
     * Per-channel write queues. They are created, polled and removed only on the selector thread,
     * so the get-then-put below cannot race.
     */
    private ConcurrentHashMap<Channel, TieredPriorityQueue<WriteRequest>> writeQueues;

    private ConcurrentLinkedQueue<WriteRequest> writeRequests;

    private AsyncSelectionIOBus() throws IOException {

        this.selector = Selector.open();
        this.readHandlers = new ConcurrentHashMap<SelectionKey, ReadHandler>();
        this.readChannelAccumulators = new ConcurrentHashMap<SelectionKey, BufferAccumulator>();

        this.readHandlerLocks = new ConcurrentHashMap<ReadHandler, Lock>();

        this.readRequests = new ConcurrentLinkedQueue<ReadRequest>();
        this.writeRequests = new ConcurrentLinkedQueue<WriteRequest>();

        this.writeQueues = new ConcurrentHashMap<Channel, TieredPriorityQueue<WriteRequest>>();

        this.ioExecutor.submit(this);
    }

    // singleton
    private static AsyncSelectionIOBus instance;

    /**
     * Synchronized so only one bus and one selector thread exist. If the selector cannot be opened
     * this returns null, and the next call tries again.
     */
    public static synchronized AsyncSelectionIOBus getInstance() {
        if (null == instance) {
            try {
                instance = new AsyncSelectionIOBus();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * A snapshot taken from the caller's thread while the selector thread keeps changing the
     * queues.
     */
    public int getWritesQueuedCount() {
        int writesQueued = 0;
        for (TieredPriorityQueue<WriteRequest> writeQueue : this.writeQueues.values()) {
            writesQueued += writeQueue.size();
        }
        return writesQueued;
    }

    /**
     * Throws at once for a closed channel. Otherwise registration is deferred to the selector
     * thread, and wakeup makes a blocked select return so the request is picked up.
     */
    public void read(SelectableChannel channel, ReadHandler readHandler)
            throws ClosedChannelException {
        if (!channel.isOpen()) {
            throw new ClosedChannelException();
        }
        ReadRequest request = new ReadRequest();
        request.channel = channel;
        request.readHandler = readHandler;
        this.readRequests.offer(request);
        this.selector.wakeup();
    }

    /**
     * A second read request for the same channel replaces its handler and accumulator. Any buffers
     * not yet delivered to the old handler are dropped with the old accumulator.
     */
    private void processReadRequest(ReadRequest request) throws ClosedChannelException {
        SelectableChannel channel = request.channel;
        ReadHandler readHandler = request.readHandler;
        SelectionKey selKey;
        if (channel.isRegistered()) {
            selKey = channel.keyFor(this.selector);
        } else {
            // Registered with no interest first. The OR below then adds read interest without
            // clearing a write interest that is already set.
            selKey = channel.register(this.selector, 0);
        }
        // remember the receiver for this selection key, so we can route the
        // results later
        this.readHandlers.put(selKey, readHandler);
        this.readChannelAccumulators.put(selKey, new BufferAccumulator());
        this.readHandlerLocks.put(readHandler, new ReentrantLock(true));
        // add the read interest to the selection key.
        selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
    }

    /**
     * Priority 0 is the normal tier.
     */
    public void write(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler)
            throws ClosedChannelException {
        this.write(channel, buffer, writeHandler, 0);
    }

    /**
     * A priority above 0 goes to the high tier, 0 to the normal tier and below 0 to the low tier.
     * The buffer is written later from the selector thread, so the caller must leave its position
     * and limit alone until onWriteDone or onWriteCancelled.
     */
    public void write(SelectableChannel channel, ByteBuffer buffer, WriteHandler writeHandler,
            int priority) throws ClosedChannelException {
        if (!channel.isOpen()) {
            throw new ClosedChannelException();
        }
        // Reads buffer.remaining(), so a null buffer throws here on the caller's thread.
        WriteRequest writeRequest = WriteRequest.createInstance(channel, buffer, writeHandler);
        writeRequest.priority = priority;
        this.writeRequests.offer(writeRequest);
        this.selector.wakeup();
    }

    private void processWriteRequest(WriteRequest request) throws ClosedChannelException {
        SelectableChannel channel = request.channel;
        SelectionKey selKey = null;
        if (channel.isRegistered()) {
            selKey = channel.keyFor(this.selector);
        } else {
            selKey = channel.register(this.selector, 0);
        }
        // add this bytebuffer to the queue of ByteBuffers to be written on this
        // channel, and queue for write.
        // Note that we only ever have one write select interest on each channel.
        TieredPriorityQueue<WriteRequest> writeQueue = this.writeQueues.get(channel);
        if (null == writeQueue) {
            writeQueue = new TieredPriorityQueue<WriteRequest>();
            this.writeQueues.put(channel, writeQueue);
        }

        boolean enqueueResult = false;
        if (request.priority > 0) {
            enqueueResult = writeQueue.offerHigh(request);
        } else if (0 == request.priority) {
            enqueueResult = writeQueue.offerNorm(request);
        } else {
            enqueueResult = writeQueue.offerLow(request);
        }

        // Write interest is set only when something was queued. A refused request is reported as
        // cancelled on the selector thread and then recycled.
        if (enqueueResult) {
            selKey.interestOps(selKey.interestOps() | SelectionKey.OP_WRITE);
        } else {
            if (null != request.writeHandler) {
                request.writeHandler.onWriteCancelled(request.channel, request.buffer);
            }
            WriteRequest.returnInstance(request);
        }
    }

    @Override
    public void run() {
        // a failing round (a key cancelled meanwhile, a channel that cannot be registered) is
        // reported and the loop goes on, as every channel of the bus depends on it
        while (true) {
            try {
                // Blocks until a key is ready or wakeup is called. A wakeup that comes before
                // select makes the next select return at once, so a queued request is not left
                // waiting.
                this.selector.select();

                // process pending writes
                while (!this.writeRequests.isEmpty()) {
                    try {
                        this.processWriteRequest(this.writeRequests.poll());
                    } catch (ClosedChannelException cce) {
                        // should probably tell the owner of this write request.
                        // it is OK if the channel was closed
                        cce.printStackTrace();
                    }
                }

                // process pending reads
                while (!this.readRequests.isEmpty()) {
                    try {
                        this.processReadRequest(this.readRequests.poll());
                    } catch (ClosedChannelException cce) {
                        // should probably tell the owner of this read request.
                        // it is OK if the channel was closed
                        cce.printStackTrace();
                    }
                }

                Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey selKey = keys.next();
                    // The selector never clears its selected-key set. A key that is not removed
                    // here would be handled again on the next round.
                    keys.remove();
                    processSelectionKey(selKey);
                }
            } catch (Exception e) {
                System.out.println("wtf?");
                e.printStackTrace();
                // go round again at once: requests and keys after the failing one still wait
                this.selector.wakeup();
            }
        }
    }

    /**
     * Read and write readiness can be set together. isValid is checked again because readKey may
     * purge and cancel the key, and isWritable on a cancelled key throws.
     */
    private void processSelectionKey(SelectionKey selKey) {
        // Since the ready operations are cumulative,
        // need to check readiness for each operation
        if (selKey.isValid() && selKey.isReadable()) {
            // Get channel with bytes to read
            this.readKey(selKey);
        }
        // if there's something to write, get cranking
        if (selKey.isValid() && selKey.isWritable()) {
            // Get channel that's ready for more bytes
            this.writeKey(selKey);
        }
    }

    private void writeKey(SelectionKey selKey) {
        ByteChannel channel = (ByteChannel) selKey.channel();

        // 1. Get the appropriate write queue for this channel
        TieredPriorityQueue<WriteRequest> writeQueue = this.writeQueues.get(channel);
        // 1a. no write queue is known for this channel
        if (null == writeQueue) {
            System.out.println("no known write queue for channel " + channel);
            return;
        }

        // Only one request is written per writable event. Write interest stays set, so the rest
        // are written on later rounds.
        WriteRequest request = writeQueue.poll();
        // 2. Write to the channel the corresponding bytebuffer contents ;
        // 2a. Validate the write request and its associated bytebuffer
        if (null == request || null == request.buffer) {
            System.out
                    .println("no known bytebuffers queued for write. we should remove write interest here?");
            return;
        }

        try {
            // 3. write out the buffer
            channel.write(request.buffer);
            // 4. If even after writing our bytebuffer has data remaining,
            // put the bytebuffer back into the queue FIRST and
            // don't do anything else; wait until the bytebuffer is emptied.
            if (request.buffer.remaining() > 0) {
                request.incrementPartialWriteCount();
                // The unfinished request goes back to the head whatever its tier, so the bytes of
                // one buffer are never interleaved with another's.
                writeQueue.addFirst(request);
            } else {
                // 5. If queue is empty, stop listening to write events
                if (writeQueue.isEmpty()) {
                    // A connected socket is almost always writable. Leaving OP_WRITE set on an
                    // empty queue would make every select return at once.
                    selKey.interestOps(~SelectionKey.OP_WRITE & selKey.interestOps());
                }
                // 7. Invoke any write handler for this request
                // design note: workers process this so we dont possibly block here.
                WriteHandler handler = request.writeHandler;
                if (null != handler) {
                    this.workerExecutor.submit(WriteHandlerTask.createInstance(handler, channel,
                            request.buffer));
                }
                // 8. Return the WriteRequest instance to the shared cache. We need to make
                // sure not to use it after this point unless we have retrieved another write request object
                WriteRequest.returnInstance(request);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (null != request.writeHandler) {
                final WriteHandler myWriteHandler = request.writeHandler;
                this.workerExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        myWriteHandler.onChannelClosed(channel);
                    }
                });
            }
            // Purging also drops every other write still queued on this channel; their handlers
            // get no callback.
            this.purgeSelectionKey(selKey);
        }
    }

    private void readKey(SelectionKey selKey) {
        ByteChannel readChannel = (ByteChannel) selKey.channel();

        // Stays 0 if the read throws, so neither branch below runs after that purge.
        int bytesIn = 0;
        // Get allocated buffer to efficiently use memory
        ByteBuffer readBuffer = ByteBufferPool.borrowBuffer();
        // Clear any existing bytes in the buffer
        readBuffer.clear();
        try {
            // Read available bytes into the buffer
            bytesIn = readChannel.read(readBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            this.purgeSelectionKey(selKey);
        }
        if (bytesIn == -1) {
            // EOF - abort
            System.out.println("Channel EOF : " + readChannel);
            this.purgeSelectionKey(selKey);
        } else if (bytesIn > 0) {
            // stash this buffer in the accumulator
            this.readChannelAccumulators.get(selKey).offer(readBuffer);
            // TODO: look for flow control here - how do we know if the walls
            // are crumbling?

            // submit this selkey to be processed by a handler, in another thread
            this.workerExecutor.submit(new ReadHandlerTask(selKey));
        }
    }

    private void purgeSelectionKey(SelectionKey key) {
        System.out.println(String.format("Purging Key %s (channel=%s)", key, key.channel()));
        // Handler and accumulator are removed first, so ReadHandlerTasks still queued for this key
        // find nulls and abort.
        final ReadHandler handler = this.readHandlers.remove(key);
        final BufferAccumulator accumulator = this.readChannelAccumulators.remove(key);
        if (null != handler) {
            // Captured before removing the lock from the map. The closing task then delivers
            // leftover buffers and reports the close under that lock, so it cannot overlap a
            // delivery still running.
            final Lock lock = this.readHandlerLocks.get(handler);

            this.workerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // hand over what was read before the close, then report the close
                    lock.lock();
                    try {
                        deliver(handler, key.channel(), accumulator);
                        handler.onChannelClosed(key.channel());
                    } finally {
                        lock.unlock();
                    }
                }
            });
            this.readHandlerLocks.remove(handler);
        }
        // cancel it
        key.cancel();
        // remove all pending writes
        this.writeQueues.remove(key.channel());
        try {
            // flush any pending writes first?
            key.channel().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class ReadHandlerTask implements Runnable {

        private SelectionKey selKey;

        public ReadHandlerTask(SelectionKey selKey) {
            this.selKey = selKey;
        }

        @Override
        public void run() {
            ReadHandler handler = readHandlers.get(this.selKey);
            Lock lock = (null == handler) ? null : readHandlerLocks.get(handler);
            Channel channel = this.selKey.channel();
            BufferAccumulator accumulator = readChannelAccumulators.get(this.selKey);
            // Any null means the key was purged or its entries were replaced; the task then does
            // nothing.
            if (null == handler || null == channel || null == accumulator || null == lock) {
                // invalid task.
                System.out.println("Warning: invalid readhandler, task aborted");
                return;
            }
            // wait for a task that is still delivering: it may have found the accumulator
            // empty before this task's buffer came
            lock.lock();
            try {
                deliver(handler, channel, accumulator);
            } finally {
                lock.unlock();
            }
        }
    }

    /** Hands the handler every buffer accumulated for its channel, in order; the caller holds its lock. */
    private static void deliver(ReadHandler handler, Channel channel, BufferAccumulator accumulator) {
        ByteBuffer buffer = accumulator.poll();
        while (null != buffer) {
            handler.onReadDone(channel, buffer);
            buffer = accumulator.poll();
        }
    }

    /**
     * Pooled. The task returns itself to the cache after it runs, and its fields keep their old
     * references until it is reused.
     */
    private static class WriteHandlerTask implements Runnable {

        private WriteHandler handler;

        private ByteChannel channel;

        private ByteBuffer buffer;

        private static ConcurrentLinkedQueue<WriteHandlerTask> taskCache;

        static {
            taskCache = new ConcurrentLinkedQueue<AsyncSelectionIOBus.WriteHandlerTask>();
        }

        public static WriteHandlerTask createInstance(WriteHandler handler, ByteChannel channel,
                ByteBuffer buffer) {
            WriteHandlerTask task = taskCache.poll();
            if (null == task) {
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
            if (null == this.handler || null == this.channel || null == this.buffer) {
                System.out.println("Warning: invalid writehandler task aborted");
            } else {
                // Invoke the handler; the handler needs to check its own synchronicity
                handler.onWriteDone(channel, buffer);
            }
            returnInstance(this);
        }

    }

    private static class ReadRequest {

        SelectableChannel channel;

        ReadHandler readHandler;

    }

    private static class WriteRequest {

        public int priority;

        public SelectableChannel channel;

        public ByteBuffer buffer;

        public WriteHandler writeHandler;

        private AtomicInteger partialWriteCount = new AtomicInteger(0);

        private int initialWriteSize;

        public int getInitialWriteSize() {
            return this.initialWriteSize;
        }

        public void incrementPartialWriteCount() {
            this.partialWriteCount.incrementAndGet();
        }

        public int getPartialWriteCount() {
            return this.partialWriteCount.get();
        }

        private static ConcurrentLinkedQueue<WriteRequest> objectCache;

        static {
            objectCache = new ConcurrentLinkedQueue<WriteRequest>();
        }

        /**
         * Reuses a cached instance when one is available. Callers must not touch an instance after
         * passing it to returnInstance.
         */
        public static WriteRequest createInstance(SelectableChannel channel, ByteBuffer buffer,
                WriteHandler writeHandler) {
            WriteRequest request = objectCache.poll();
            if (null == request) {
                request = new WriteRequest();
            }
            request.initialWriteSize = buffer.remaining();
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
