package com.opentok.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class AsyncIODemo {
	
	public static void main(String[] args) throws IOException, InterruptedException {
		// the media server's host, e.g. localhost for the stand-in
		final String host = args.length > 0 ? args[0] : "media-server.example";
				
		// 1. Get a SocketChannel
		final SocketChannel sChannel = SocketChannel.open();
		// The channel must be non-blocking before the bus registers it with its selector;
		// registering a blocking channel throws.
		sChannel.configureBlocking(false);
		
		// 2. Connect to the server
		sChannel.connect(new InetSocketAddress(host, 1935));
		// Spins until the connect completes; finishConnect returns false while it is still pending
		// and throws if the connection fails.
		while (!sChannel.finishConnect()) {
			// wait until the connection has been established
		}
		
		// optional: use a buffer from the buffer pool
		final ByteBuffer buffer1 = ByteBufferPool.borrowBuffer();
		System.out.println("Buffer has array=" + buffer1.hasArray());
		buffer1.clear();
		
		// 3. Fill a bytebuffer, then write it and provide a callback to be notified once the operation is complete.
		buffer1.put(("DESCRIBE rtsp://" + host + ":1935/opentok/YOUR_SESSION_ID/SimpleVideoConference/userStreams/2130435574 RTSP/1.0\r\nAccept: application/sdp\r\nCseq: 2\r\nX-OT-FULLNAME:\r\nX-OT-CONNECTION-ID: D5C4BEB6-D58E-482C-B750-9F522AEC63E6\r\nX-OT-WIDGET-ID: 2E10E7A3-19DC-46E2-9007-5F708EB83D4C\r\nX-OT-HASAUDIO: true\r\nX-OT-HASVIDEO: true\r\nX-OT-TOKEN: YOUR_TOKEN\r\n\r\n").getBytes());
		// Flip so the write sends from index 0 up to the end of the request bytes.
		buffer1.flip();
		AsyncSelectionIOBus bus = AsyncSelectionIOBus.getInstance();
		System.out.println("Setup read handler");
		bus.read(sChannel,new ReadHandler(){
			public void onReadDone(Channel c, ByteBuffer b) {
				// After a read the position is at the end of the bytes read; flipping makes
				// exactly those bytes readable.
				b.flip();
				System.out.println("I DID READING! " + bb_to_str(b));
			}
			public void onChannelClosed(Channel c) {
				System.out.println("Channel closed");
			}
		});
		System.out.println("Setup write handler");
		bus.write(sChannel,buffer1,new WriteHandler(){
			public void onWriteDone(Channel c, ByteBuffer b) {
				// After a full write the position equals the limit; flipping rewinds over the
				// bytes just sent so they can be printed.
				b.flip();
				System.out.println("I DID WRITING!: " + bb_to_str(b));
			}
			public void onChannelClosed(Channel c) {
				System.out.println("Channel closed");
			}
			public void onWriteCancelled(Channel c, ByteBuffer b) {
				System.out.println("Write cancelled");
			}
		});

		// until infinity
		//noinspection InfiniteLoopStatement
		while (true) {
			// Keeps the main thread alive while the selector and worker threads run the handlers.
			Thread.sleep(1000);
		}
		
	}
	
	public static Charset charset = Charset.forName("UTF-8");
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();
  
    /**
     * Returns null if the text cannot be encoded.
     */
    public static ByteBuffer str_to_bb(String msg) {
      try {
        return encoder.encode(CharBuffer.wrap(msg));
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
  
    /**
     * Decodes from position to limit and leaves the position where it was; returns an empty string
     * if decoding fails.
     */
    public static String bb_to_str(ByteBuffer buffer) {
    	
    	String data = "";
      try {
        
    	// Decoding advances the position to the limit, so it is saved here and restored below.
    	int old_position = buffer.position();
        data = decoder.decode(buffer).toString();
        // reset buffer's position to its original so it is not altered:
        buffer.position(old_position);
        return data;
      
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    
    }	
	
}
