package com.opentok.rtsp;

import com.opentok.io.AsyncSelectionIOBus;
import com.opentok.io.ByteBufferPool;
import com.opentok.io.ReadHandler;
import com.opentok.io.WriteHandler;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.sdp.SessionDescription;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends rtsp requests and parses responses.
 * Receives interleaved rtp data.
 *   
 */
public class RtspClient {
  
  private static Logger logger = LoggerFactory.getLogger("opentok-rtsp");
	
	private java.nio.channels.SocketChannel networkSocketChannel; 
	private String resource;
	private String host;
	private int port; 
	private long seqno;
	
	private RtspClientReadHandler readHandler;
	private RtspRequestResponseHandler requestResponseHandler;
	private HashMap<String, RtspRequest> requestMap;
	private String rtspSessionId;
	private int rtpChannelIdCounter;
	private ByteBuffer leftoverData;
	private Listener listener;
	
	public RtspClient(String host, int port, String resource, RtspRequestResponseHandler requestResponseHandler) {
		this.host = host;
		this.port = port;
		this.resource = resource;
		this.requestResponseHandler = requestResponseHandler;
		this.requestMap = new HashMap<String, RtspRequest>();
		this.rtpChannelIdCounter = 0;
	}
	
	
	public void options() throws IOException {
		if (networkSocketChannel==null) {
			establishChannel();
		}
		RtspRequest request = prepareRequest("OPTIONS");
		sendRequest(request);
	}
	
	
	public void announce(SessionDescription sessionDescription, Map<String, String> additionalHeaders) {
		RtspRequest request = prepareRequest("ANNOUNCE");
		request.setBody(sessionDescription.toString().getBytes());
		request.setHeader("Content-Type", "application/sdp");
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
		  request.setHeader(header.getKey(), header.getValue());
		}
		sendRequest(request);
	}
	
	public void describe() {
	  describe(null);
	}

	public void describe(Map<String, String> additionalHeaders) {
		RtspRequest request = prepareRequest("DESCRIBE");
		request.setHeader("Accept", "application/sdp");
		if (additionalHeaders != null) {
		  for (String key : additionalHeaders.keySet()) {
		    request.setHeader(key, additionalHeaders.get(key));
		  }
		}
    sendRequest(request);
	}
	
	public void setupTrack(String trackId, String mode) {
		RtspRequest request = prepareRequest("SETUP");
		request.setContext(String.format("%s/trackId=%s", request.getContext(), trackId));
		request.setHeader("Transport", String.format("RTP/AVP/TCP;unicast;interleaved=%d-%d;mode=%s", 
				rtpChannelIdCounter,
				rtpChannelIdCounter+1, mode));
		rtpChannelIdCounter+=2;
		sendRequest(request);
	}
	
	public void play() {
		RtspRequest request = prepareRequest("PLAY");
		request.setHeader("Range", "npt=0.000-");
		sendRequest(request);
	}
	
	public void record(Map<String, String> headers) {
		RtspRequest request = prepareRequest("RECORD");
		for (Map.Entry<String, String> header : headers.entrySet()) {
		  request.setHeader(header.getKey(), header.getValue());
		}
		request.setHeader("Range", "npt=0.000-");
		sendRequest(request);
	}

	
	
	
	
	/*** utility methods ***/
	
	private void sendRequest(final RtspRequest request) {
		
		requestMap.put(request.getCSeq(), request);

		ByteBuffer requestBuffer = request.toByteBuffer();
		
		try {
			AsyncSelectionIOBus.getInstance().write(networkSocketChannel, requestBuffer, new WriteHandler() {
				@Override
				public void onWriteDone(Channel c, ByteBuffer b) {
				  b.flip();
					logger.trace(request.getMethod() + " request sent:\n" + bb_to_str(b));
					ByteBufferPool.returnBuffer(b);
				}
				@Override
				public void onChannelClosed(Channel c) {
				  logger.info("rtsp request sender: channel closed");
				}
			});
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
	}
	
	private static Charset charset = Charset.forName("UTF-8");
	private static CharsetEncoder encoder = charset.newEncoder();
	private static CharsetDecoder decoder = charset.newDecoder();
	
	 private static String bb_to_str(ByteBuffer buffer){ 
	        String data = ""; 
	        try{ 
	            int old_position = buffer.position(); 
	            data = decoder.decode(buffer).toString(); 
	            // reset buffer's position to its original so it is not altered: 
	            buffer.position(old_position);   
	        }catch (Exception e){ 
	            e.printStackTrace(); 
	            return ""; 
	        } 
	        return data; 
	    }
	
	
	private RtspRequest prepareRequest(String method) {
		RtspRequest request = new RtspRequest();
		request.setMethod(method);
		request.setContext(String.format("rtsp://%s:%d/%s", host, port, resource));
		request.setHeader("Cseq", String.format("%d", ++seqno));
		if (rtspSessionId!=null) request.setHeader("Session", rtspSessionId);
		return request;
	}
	
	private void establishChannel() throws IOException {
		networkSocketChannel = SocketChannel.open();
		networkSocketChannel.configureBlocking(true);
		networkSocketChannel.connect(new InetSocketAddress(host, port));
		networkSocketChannel.configureBlocking(false);
		readHandler = new RtspClientReadHandler();
		AsyncSelectionIOBus.getInstance().read(networkSocketChannel, readHandler);
	}
	
	
	/*** inner classes ***/
	
	public interface Listener {
	  public void onRtspClientDisconnected();
	}
	
	
	private class RtspClientReadHandler implements ReadHandler {

		@Override
		public void onReadDone(Channel c, ByteBuffer incomingData) {
			

		  try {
  			incomingData.flip();
  			
  			ByteBuffer readBuffer;
  			
  			// leftover data?
  			if (leftoverData!=null) {
  				
  				leftoverData.flip();
  				readBuffer = ByteBuffer.allocate(leftoverData.remaining() + incomingData.remaining());
  				readBuffer.put(leftoverData);
  				readBuffer.put(incomingData);
  				readBuffer.flip();
  				leftoverData = null;
  			} else {
  				readBuffer = incomingData;
  			}
  			
  			// find packet start
  			readBuffer.mark();
  			final int firstByte = readBuffer.get();
  	
  			if (firstByte == (byte)'$') {
  				int rtpChannelId = readBuffer.get();
  			    int rtpPacketLength = readBuffer.getChar();
  				while (readBuffer.remaining() > (rtpPacketLength+4))  {
  					byte[] backingArray = readBuffer.array();
  					RtpDataPacket rtpPacket = new RtpDataPacket(backingArray, readBuffer.position(), (int)rtpPacketLength);
  					requestResponseHandler.rtpPacketReceived(rtpPacket, (int) rtpChannelId);
  					
  					readBuffer.position(readBuffer.position() + rtpPacketLength);
  					
  					readBuffer.mark();
  					
  					final int dollar = readBuffer.get();
  					if (dollar != (byte) '$') {
  					  logger.trace("wtf");
  					  break;
  					}
  					rtpChannelId = readBuffer.get();
  					rtpPacketLength = readBuffer.getChar();
  				}
  				if (readBuffer.remaining() > 0) {
  					readBuffer.reset();
  					leftoverData = ByteBuffer.allocate(readBuffer.remaining());
  					leftoverData.put(readBuffer);
  				}
  			} else if (firstByte == (byte) 'R' && 
  					readBuffer.get()== (byte) 'T' &&  
  					readBuffer.get()== (byte) 'S' && 
  					readBuffer.get()== (byte) 'P') {
  				
  				readBuffer.reset();
  				try {
					RtspResponse response = new RtspResponse(readBuffer);
					processRtspResponse(response);
				} catch (RtspException e) {
				  e.printStackTrace();
				}
  			} else {
  			  logger.trace("Unknown data!");
  			}
		  } catch (Throwable e) {
		    e.printStackTrace();
		  }
		}
		
		@Override
		public void onChannelClosed(Channel c) {
      logger.info("rstp client channel closed. disconnecting.");
			disconnect();
			if (listener!=null) {
			  listener.onRtspClientDisconnected();
			}
		}
	}



  public Listener getListener() {
    return listener;
  }


  public void setListener(Listener listener) {
    this.listener = listener;
  }
  
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getRtspSessionId() {
		return rtspSessionId;
	}
	public void setRtspSessionId(String rtspSession) {
		this.rtspSessionId = rtspSession;
	}
	public SocketChannel getSocketChannel() {
    return networkSocketChannel;
  }
  
  public interface RtspRequestResponseHandler 
  {
    public void requestResponseReceived(RtspRequest request, RtspResponse response);
    public void rtpPacketReceived(RtpDataPacket rtpDataPacket, int rtpChannelId);
  }
  

	public void processRtspResponse(RtspResponse response) {
		RtspRequest correspondingRequest = requestMap.remove(response.getCSeq());
		requestResponseHandler.requestResponseReceived(correspondingRequest, response);
	}


  public void disconnect() {
    try {
      networkSocketChannel.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
	

}
