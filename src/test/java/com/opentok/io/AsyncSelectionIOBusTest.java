/*
 * Drives the shared AsyncSelectionIOBus over real loopback socket pairs. The bus serves the client
 * end, switched to non-blocking, while the test works the accepted peer end with blocking calls.
 * Handlers push strings onto a queue, and each check polls it with a 5-second limit, so the
 * asserted order is the order of the callbacks. The last test checks TieredPriorityQueue's poll
 * order and its per-tier limit.
 */
package com.opentok.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncSelectionIOBusTest {

    @Test
    public void deliversAWriteAndTheReadThatAnswersItThenReportsTheClose() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        // accept returns the server's end of the client's connection, which the test reads and
        // writes directly.
        SocketChannel peer = server.accept();
        // The client end must be non-blocking for the bus to select on it; the third test shows
        // what happens with a blocking channel.
        client.configureBlocking(false);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        AsyncSelectionIOBus bus = AsyncSelectionIOBus.getInstance();
        // The read handler is registered before the write, so the peer's reply is picked up by
        // that same registration.
        bus.read(client, recorder(events, 0));
        bus.write(client, ByteBuffer.wrap("OPTIONS".getBytes()), new WriteHandler() {
            public void onWriteDone(Channel c, ByteBuffer b) {
                events.add("written");
            }
            public void onChannelClosed(Channel c) {
                events.add("write failed");
            }
            public void onWriteCancelled(Channel c, ByteBuffer b) {
                events.add("cancelled");
            }
        });
        ByteBuffer request = ByteBuffer.allocate(7);
        // A blocking read may return fewer than the 7 bytes of OPTIONS, so the loop keeps reading
        // until the buffer is full.
        while (request.hasRemaining()) {
            peer.read(request);
        }
        assertEquals("OPTIONS", new String(request.array()));
        assertEquals("written", events.poll(5, TimeUnit.SECONDS));
        peer.write(ByteBuffer.wrap("RTSP/1.0 200 OK".getBytes()));
        assertEquals("read RTSP/1.0 200 OK", events.poll(5, TimeUnit.SECONDS));
        peer.close();
        // Once the peer closes, the read handler gets onChannelClosed rather than another read.
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
        server.close();
    }

    @Test
    public void reportsTheCloseOnlyAfterTheLastBytesOfAPeerThatClosesRightAfterSendingThem() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        SocketChannel peer = server.accept();
        client.configureBlocking(false);
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // a handler that takes its time, as one that decodes what it reads does
        AsyncSelectionIOBus.getInstance().read(client, recorder(events, 300));
        peer.write(ByteBuffer.wrap("RTSP/1.0 200 OK".getBytes()));
        // Each recorded read then sleeps 300 ms, so the second message and the close both arrive
        // while the handler is still busy with the first.
        assertEquals("read RTSP/1.0 200 OK", events.poll(5, TimeUnit.SECONDS));
        peer.write(ByteBuffer.wrap("RTSP/1.0 454 Session Not Found".getBytes()));
        peer.close();
        // The last bytes must still be delivered before closed, even though the peer closed right
        // after sending them.
        assertEquals("read RTSP/1.0 454 Session Not Found", events.poll(5, TimeUnit.SECONDS));
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
        server.close();
    }

    @Test
    public void aChannelTheBusCannotRegisterLeavesTheOtherChannelsServed() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
        // This channel is opened but never connected and stays in blocking mode, which NIO refuses
        // to register with a selector.
        SocketChannel blocking = SocketChannel.open();
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        SocketChannel peer = server.accept();
        client.configureBlocking(false);
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        AsyncSelectionIOBus bus = AsyncSelectionIOBus.getInstance();
        bus.read(blocking, recorder(events, 0));
        // The connected client, registered after the refused channel, must still get its read.
        bus.read(client, recorder(events, 0));
        peer.write(ByteBuffer.wrap("RTSP/1.0 200 OK".getBytes()));
        assertEquals("read RTSP/1.0 200 OK", events.poll(5, TimeUnit.SECONDS));
        blocking.close();
        peer.close();
        server.close();
    }

    @Test
    public void queuedWritesLeaveByPriorityAndAFullTierRefuses() {
        TieredPriorityQueue<String> queue = new TieredPriorityQueue<String>();
        queue.offerLow("low");
        queue.offerNorm("norm");
        queue.offerHigh("high");
        // addFirst puts its entry ahead of every tier.
        queue.addFirst("partly written");
        // Poll order is the addFirst entry, then high, normal and low, whatever order they were
        // offered in; an empty queue polls null.
        assertEquals("partly written", queue.poll());
        assertEquals("high", queue.poll());
        assertEquals("norm", queue.poll());
        assertEquals("low", queue.poll());
        assertNull(queue.poll());
        // The queue is empty again here. After fifty normal entries that tier is full, and
        // offerNorm returns false instead of throwing.
        for (int i = 0; i < 50; i++) {
            queue.offerNorm("norm");
        }
        assertFalse(queue.offerNorm("one too many"));
    }

    private static ReadHandler recorder(final BlockingQueue<String> events, final long millisPerRead) {
        return new ReadHandler() {
            public void onReadDone(Channel c, ByteBuffer b) {
                // Only the bytes up to position are turned into text, so each event holds what
                // arrived in one read; this needs a buffer with a backing array.
                events.add("read " + new String(b.array(), 0, b.position()));
                try {
                    Thread.sleep(millisPerRead);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the interrupted sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
            public void onChannelClosed(Channel c) {
                events.add("closed");
            }
        };
    }

}
