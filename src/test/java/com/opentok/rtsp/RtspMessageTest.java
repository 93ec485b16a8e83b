/*
 * Checks RTSP messages and the client's reading: a request is written with a Content-Length from
 * its body, a response is parsed with header names matched regardless of case, a live client
 * reassembles a response split across reads and separates interleaved RTP packets after it, and a
 * non-RTSP status line is refused.
 */
package com.opentok.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.opentok.rtp.RtpDataPacket;

public class RtspMessageTest {

	@Test
	public void requestIsWrittenAndResponseParsed() throws Exception {
		RtspRequest request = new RtspRequest();
		request.setMethod("ANNOUNCE");
		request.setContext("rtsp://localhost:1935/opentok/s/SimpleVideoConference/userStreams/1");
		request.setHeader("Cseq", "3");
		request.setBody("v=0\r\n".getBytes(StandardCharsets.UTF_8));
		ByteBuffer wire = request.toByteBuffer();
		// The header keeps the name as set, "Cseq", and Content-Length 5 is added from the five
		// body bytes.
		assertEquals("ANNOUNCE rtsp://localhost:1935/opentok/s/SimpleVideoConference/userStreams/1 RTSP/1.0\r\n"
				+ "Cseq: 3\r\nContent-Length: 5\r\n\r\nv=0\r\n", StandardCharsets.UTF_8.decode(wire).toString());
		assertEquals("3", request.getCSeq());

		RtspResponse response = new RtspResponse(ByteBuffer.wrap(("RTSP/1.0 200 OK\r\nCSeq: 3\r\nsession: abc\r\n"
				+ "Content-Length: 4\r\n\r\nv=0\r\n$\0\0\1x").getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, response.getStatusCode());
		assertEquals("3", response.getCSeq());
		assertEquals("abc", response.getHeader("Session"));
		assertNull(response.getHeader("Transport"));
		// Content-Length 4 cuts the body at "v=0\r"; the "\n" and the interleaved bytes after it
		// are left out.
		assertEquals("v=0\r", new String(response.getBody(), StandardCharsets.UTF_8));
	}

	/** A response cut over two reads, then one followed by an RTP header cut short, then the RTP packets. */
	@Test
	public void clientKeepsWhatAReadCutShortAndWhatFollowsAResponse() throws Exception {
		// Port 0 picks a free port on the loopback address; a backlog of 1 serves the single
		// client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
			RtspClient client = new RtspClient("localhost", server.getLocalPort(), "r", new RtspClient.RtspRequestResponseHandler() {
				public void requestResponseReceived(RtspRequest request, RtspResponse response) { received.add(response.getCSeq()); }
				public void rtpPacketReceived(RtpDataPacket packet, int rtpChannelId) { received.add(rtpChannelId); }
			});
			client.options();
			try (Socket peer = server.accept()) {
				// Twelve bytes, a bare RTP header whose first byte 0x80 is version 2.
				String rtp = "\u0080\0\0\0\0\0\0\0\0\0\0\0";
				send(peer, "RTSP/1.0 200 OK\r\nCSe");
				send(peer, "q: 1\r\n\r\n");
				assertEquals("1", received.poll(5, TimeUnit.SECONDS));
				client.options();
				// The "$\1" after this response begins a packet on channel 1 whose length, 0x000c
				// or 12 bytes, arrives only in the next write.
				send(peer, "RTSP/1.0 200 OK\r\nCSeq: 2\r\n\r\n$\1");
				send(peer, "\0\14" + rtp + "$\1\0\14" + rtp);
				assertEquals("2", received.poll(5, TimeUnit.SECONDS));
				// Only the first packet's channel is awaited; the second stays in the queue.
				assertEquals(1, received.poll(5, TimeUnit.SECONDS));
			}
			client.disconnect();
		}
	}

	/** One read's worth: written, then a pause. */
	private static void send(Socket peer, String data) throws Exception {
		peer.getOutputStream().write(data.getBytes(StandardCharsets.ISO_8859_1));
		Thread.sleep(200);
	}

	@Test(expected = RtspException.class)
	public void whatIsNoRtspResponseIsRefused() throws Exception {
		new RtspResponse(ByteBuffer.wrap("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
	}
}
