/*
 * Runs a subscriber handshake against a host given on the command line (host, session id, stream
 * id, token), prints the RTSP URL, then sleeps ten seconds so the asynchronous responses can
 * arrive.
 */
package com.opentok.rtsp;

import com.opentok.impl.StreamImpl;

import java.io.IOException;
import java.util.HashMap;

public class RtspClientDriverDemo {
	public static void main(String[] args) throws IOException
	{
		RtspClientDriver driver = new RtspClientDriver();
		driver.setHost(args.length > 0 ? args[0] : "rtsp-stage.example");
		driver.setPort(1935);
		driver.setMode(RtspClientDriver.Mode.Subscriber);
		// Must come before the context is formatted, because getStreamId returns what setStream
		// copied.
		driver.setStream(new StreamImpl(args.length > 2 ? args[2] : "1857588360"));
		driver.setContext(String.format("opentok/%s/SimpleVideoConference/userStreams/%s",
				args.length > 1 ? args[1] : "YOUR_SESSION_ID", driver.getStreamId()));
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-OT-FULLNAME", "java");
		headers.put("X-OT-CONNECTION-ID", "D3F0711C-931E-4268-B4CD-6DA61BE9A3D5");
		headers.put("X-OT-WIDGET-ID", "2C71BF20-7B8D-430F-B48A-DAB078BD9BA9");
		headers.put("X-OT-HASAUDIO", "true");
		headers.put("X-OT-HASVIDEO", "true");
		headers.put("X-OT-TOKEN", args.length > 3 ? args[3] : "devtoken");
		// These go with DESCRIBE; with no session set, connect adds no custom headers of its own.
		driver.setOpentokAuthenticationHeaders(headers);
	        
		System.out.println(driver.getRtspUrl());
		driver.connect();
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}	
}
