/*
 * Runs an RTSP client over a single TCP connection that carries both RTSP requests and responses
 * and interleaved RTP frames. options() opens the connection, so it has to be called before any
 * other request method. Each request method builds a request with the next CSeq and any session
 * id, stores it by CSeq, and queues it on the shared AsyncSelectionIOBus. The read handler splits
 * incoming bytes into '$'-prefixed RTP frames and "RTSP" responses, carrying incomplete data over
 * between reads. Responses are paired with their stored request by CSeq and passed with it to the
 * RtspRequestResponseHandler; when the channel closes, the client disconnects and tells the
 * Listener.
 */
package com.opentok.rtsp;

import com.opentok.io.AsyncSelectionIOBus;
import com.opentok.io.ByteBufferPool;
import com.opentok.io.ReadHandler;
import com.opentok.io.WriteHandler;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.sdp.SessionDescription;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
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

public class RtspClient {
    private static Logger logger = LoggerFactory.getLogger("opentok-rtsp");
    private SocketChannel networkSocketChannel;
    private String resource;
    private String host;
    private int port;
    /**
     * Incremented before use by prepareRequest, so the first request gets CSeq 1.
     */
    private long seqno;
    private RtspClientReadHandler readHandler;
    private RtspRequestResponseHandler requestResponseHandler;
    /**
     * Requests still waiting for a response, keyed by their CSeq header value; processRtspResponse
     * removes each entry when its response arrives.
     */
    private HashMap<String, RtspRequest> requestMap;
    private String rtspSessionId;
    /**
     * Next free interleaved channel id; each SETUP takes two ids, one for RTP and one for RTCP.
     */
    private int rtpChannelIdCounter;
    /**
     * Bytes from an incomplete frame or response, left in write mode (position at end) so the next
     * onReadDone can flip them and put them in front of the new data.
     */
    private ByteBuffer leftoverData;
    private Listener listener;
    
    public RtspClient(String host, int port, String resource, RtspRequestResponseHandler requestResponseHandler){
        this.host = host;
        this.port = port;
        this.resource = resource;
        this.requestResponseHandler = requestResponseHandler;
        this.requestMap = new HashMap<>();
        this.rtpChannelIdCounter = 0;
    }
    
    
    public void options() throws IOException{
        if(networkSocketChannel == null){
            this.establishChannel();
        }
        RtspRequest request = this.prepareRequest("OPTIONS");
        this.sendRequest(request);
    }
    
    /**
     * additionalHeaders is iterated without a null check, so callers must pass a map, even an
     * empty one.
     */
    public void announce(final SessionDescription sessionDescription, final Map<String, String> additionalHeaders){
        RtspRequest request = this.prepareRequest("ANNOUNCE");
        request.setBody(sessionDescription.toString().getBytes());
        request.setHeader("Content-Type", "application/sdp");
        for(Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        this.sendRequest(request);
    }

    public void describe() {
        describe(null);
    }
    
    /**
     * Unlike announce, a null map here means no extra headers.
     */
    public void describe(final Map<String, String> additionalHeaders) {
        RtspRequest request = this.prepareRequest("DESCRIBE");
        request.setHeader("Accept", "application/sdp");
        if (null != additionalHeaders) {
            for (String key : additionalHeaders.keySet()) {
                request.setHeader(key, additionalHeaders.get(key));
            }
        }
        this.sendRequest(request);
    }
    
    /**
     * With the counter at 0, track "1" gets URL ".../trackId=1" and "interleaved=0-1"; the next
     * SETUP asks for 2-3.
     */
    public void setupTrack(final String trackId, final String mode){
        RtspRequest request = this.prepareRequest("SETUP");
        request.setContext(String.format("%s/trackId=%s", request.getContext(), trackId));
        request.setHeader("Transport", String.format("RTP/AVP/TCP;unicast;interleaved=%d-%d;mode=%s", this.rtpChannelIdCounter, this.rtpChannelIdCounter + 1, mode));
        this.rtpChannelIdCounter+=2;
        this.sendRequest(request);
    }
    
    public void play() {
        RtspRequest request = this.prepareRequest("PLAY");
        request.setHeader("Range", "npt=0.000-");
        this.sendRequest(request);
    }

    /**
     * The Range header is set after the caller's headers.
     */
    public void record(final Map<String, String> headers) {
        RtspRequest request = this.prepareRequest("RECORD");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        request.setHeader("Range", "npt=0.000-");
        this.sendRequest(request);
    }

    /**
     * The request is stored before the write is queued, so its entry already exists if the
     * response arrives quickly.
     */
    private void sendRequest(final RtspRequest request){
        this.requestMap.put(request.getCSeq(), request);
        ByteBuffer requestBuffer = request.toByteBuffer();
        try {
            AsyncSelectionIOBus.getInstance().write(networkSocketChannel, requestBuffer, new WriteHandler() {

                @Override
                public void onWriteDone(Channel c, ByteBuffer b) {
                    // Flips the written buffer back to its start so the trace log can decode the
                    // bytes that were sent, before the buffer goes back to the pool.
                    b.flip();
                    logger.trace(request.getMethod() + " request sent:\n" + bb_to_str(b));
                    ByteBufferPool.returnBuffer(b);
                }

                @Override
                public void onChannelClosed(Channel c) {
                    logger.info("rtsp request sender: channel closed");
                }

                @Override
                public void onWriteCancelled(Channel c, ByteBuffer b) {
                    logger.info("rtsp request sender: channel write queue full");
                }
                
            });
        } catch (ClosedChannelException e) {
            e.printStackTrace();
        }
    }

    private static Charset charset = Charset.forName("UTF-8");
    private static CharsetEncoder encoder = charset.newEncoder();
    private static CharsetDecoder decoder =  charset.newDecoder();

    /**
     * Decodes the remaining bytes as UTF-8, then restores the position so the caller's buffer is
     * not consumed; returns an empty string if decoding fails.
     */
    private static String bb_to_str(ByteBuffer buffer){
        String data = "";
        try {int old_position = buffer.position();
            data = decoder.decode(buffer).toString();
            // reset buffer's position to its original so it is not altered:
            buffer.position(old_position);
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }

        return data;
    }

    
    private RtspRequest prepareRequest(final String method){
        RtspRequest request = new RtspRequest();
        request.setMethod(method);
        request.setContext(String.format("rtsp://%s:%d/%s", host, port, resource));
        request.setHeader("Cseq", String.format("%d", ++seqno));
        if(null != rtspSessionId){
            request.setHeader("Session", rtspSessionId);
        }
        return request;
    }
    
    /**
     * Connects in blocking mode so the connection is complete on return, then switches to
     * non-blocking mode, which a selector-driven bus needs before it can register the channel for
     * reads.
     */
    private void establishChannel() throws IOException {
            this.networkSocketChannel = SocketChannel.open();
            this.networkSocketChannel.configureBlocking(true);
            this.networkSocketChannel.connect(new InetSocketAddress(this.host, this.port));
            this.networkSocketChannel.configureBlocking(false);
            this.readHandler = new RtspClientReadHandler();
            AsyncSelectionIOBus.getInstance().read(this.networkSocketChannel,this.readHandler);
    }
    
    /**
     * Called by the IO bus with each filled buffer; every step resets to the last mark, so
     * whatever is carried over always starts at a frame or response boundary.
     */
    private class RtspClientReadHandler implements ReadHandler{
        @Override
        public void onReadDone(Channel c, ByteBuffer b) {
            ByteBuffer read = null;  // content will be either leftoverData + packet, or just packet
            try{
                b.flip();

                // if there's leftover data, prepend it to data.
                if (leftoverData != null) {
                    leftoverData.flip();
                    // A fresh buffer holds the carried-over bytes followed by the new ones, so a
                    // frame or response split across reads is parsed as one piece.
                    ByteBuffer combinedData = ByteBuffer.allocate(leftoverData.remaining() + b.remaining());
                    combinedData.put(leftoverData);
                    combinedData.put(b);
                    combinedData.flip();
                    leftoverData = null;
                    read = combinedData;
                } else {
                    read = b;
                }

                // This mark is where a BufferUnderflowException or a non-"RTSP" prefix returns to.
                read.mark(); /**mark : first marker**/
                char c1 = (char)read.get();
                if(c1 == '$'){
                        int rtpChannelId = read.get();
                        // An interleaved header is '$', a one-byte channel id and a two-byte
                        // big-endian payload length.
                        char rtpPacketLength = read.getChar();

                    // process interleaved RTP packets while a full packet plus the next header is available
                        for (;read.remaining() > rtpPacketLength + 4;) {
                            byte[] backingArray = read.array();
                            // The packet wraps the backing array at the current offset; read is
                            // always heap-allocated here, either b or a buffer from
                            // ByteBuffer.allocate.
                            RtpDataPacket rtpDataPacket = new RtpDataPacket(backingArray, read.position(), rtpPacketLength);
                            requestResponseHandler.rtpPacketReceived(rtpDataPacket, rtpChannelId);
                            read.position(read.position() + rtpPacketLength);
                            // Marks the start of the next header, so an incomplete frame is saved
                            // from its '$'.
                            read.mark();
                            char next = (char) read.get();
                            if (next == '$') {
                                rtpChannelId = read.get();
                                rtpPacketLength = read.getChar();
                            } else {
                                logger.trace("wtf");
                                break;
                            }
                        }
                    if (read.remaining() > 0) { // store partial packet
                        // Goes back to the last mark and saves everything from there for the next
                        // read.
                        read.reset();
                        leftoverData = ByteBuffer.allocate(read.remaining());
                        leftoverData.put(read);
                    }
                } else if(c1 == 'R' && 'T' == (char)read.get() && 'S' == (char)read.get() && 'P' == (char)read.get()) {
                    // get ready to parse response
                    read.reset(); /**reset to start of data**/

                    try {
                        RtspResponse response = new RtspResponse(read);
                        processRtspResponse(response);
                        if (read.hasRemaining()) { // what follows the response, such as interleaved RTP
                            ByteBuffer rest = ByteBuffer.allocate(read.remaining());
                            // The copy is left unflipped on purpose: onReadDone flips its argument
                            // first, which makes the copied bytes readable.
                            onReadDone(c, rest.put(read));
                        }
                    } catch (RtspException e) {
                        e.printStackTrace();
                    }
                }else{
                    logger.trace("Unknown data!");
                }

            } catch (BufferUnderflowException e) { // a header or response cut short: keep it for the next read
                // The mark set before parsing began is still valid here, so the truncated frame or
                // response is kept whole.
                read.reset();
                leftoverData = ByteBuffer.allocate(read.remaining());
                leftoverData.put(read);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChannelClosed(Channel c) {
            RtspClient.logger.info("rstp client channel closed. disconnecting.");
            disconnect();
            if(null != listener){
                listener.onRtspClientDisconnected();
            }
        }
        
    }
    
    public interface RtspRequestResponseHandler{
        void requestResponseReceived(RtspRequest request, RtspResponse response);
        void rtpPacketReceived(RtpDataPacket packet, int rtpChannelId);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onRtspClientDisconnected();
    }
    
    /**
     * If no stored request has the response's CSeq, the handler receives null as the request.
     */
    public void processRtspResponse(RtspResponse response){
        RtspRequest correspondingRequest = this.requestMap.remove(response.getCSeq());
        this.requestResponseHandler.requestResponseReceived(correspondingRequest, response);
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

    /**
     * Once set, the value is added as the Session header to every request built afterwards.
     */
    public void setRtspSessionId(String rtspSession) {
        this.rtspSessionId = rtspSession;
    }

    public SocketChannel getSocketChannel() {
        return this.networkSocketChannel;
    }

    /**
     * Expects options() to have opened the channel already.
     */
    public void disconnect(){
        try {
            this.networkSocketChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
