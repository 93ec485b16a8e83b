package com.opentok.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RtspMessageTest {

	@Test
	public void requestIsWrittenAndResponseParsed() throws Exception {
		RtspRequest request = new RtspRequest();
		request.setMethod("ANNOUNCE");
		request.setContext("rtsp://localhost:1935/opentok/s/SimpleVideoConference/userStreams/1");
		request.setHeader("Cseq", "3");
		request.setBody("v=0\r\n".getBytes(StandardCharsets.UTF_8));
		ByteBuffer wire = request.toByteBuffer();
		assertEquals("ANNOUNCE rtsp://localhost:1935/opentok/s/SimpleVideoConference/userStreams/1 RTSP/1.0\r\n"
				+ "Cseq: 3\r\nContent-Length: 5\r\n\r\nv=0\r\n", StandardCharsets.UTF_8.decode(wire).toString());
		assertEquals("3", request.getCSeq());

		RtspResponse response = new RtspResponse(ByteBuffer.wrap(("RTSP/1.0 200 OK\r\nCSeq: 3\r\nsession: abc\r\n"
				+ "Content-Length: 4\r\n\r\nv=0\r\n$\0\0\1x").getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, response.getStatusCode());
		assertEquals("3", response.getCSeq());
		assertEquals("abc", response.getHeader("Session"));
		assertNull(response.getHeader("Transport"));
		assertEquals("v=0\r", new String(response.getBody(), StandardCharsets.UTF_8));
	}

	@Test(expected = RtspException.class)
	public void whatIsNoRtspResponseIsRefused() throws Exception {
		new RtspResponse(ByteBuffer.wrap("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
	}
}
