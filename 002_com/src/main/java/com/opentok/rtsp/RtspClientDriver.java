/*
 * Drives one RTSP handshake over an RtspClient, as either a publisher or a subscriber, and then
 * moves RTP packets over the same socket. connect() builds the OpenTok headers and sends OPTIONS,
 * and each response arrives in requestResponseReceived, which picks the next request. A publisher
 * goes OPTIONS, ANNOUNCE, one SETUP per track, then RECORD. A subscriber goes OPTIONS, DESCRIBE,
 * one SETUP per track, then PLAY. Publishers feed packets through consumeRtpPacket(s) once RECORD
 * succeeds, while subscribers hand incoming packets to per-payload-type consumers resolved through
 * the Listener; close() tears both paths down.
 */
package com.opentok.rtsp;

import com.opentok.impl.PublisherImpl;
import com.opentok.impl.SessionImpl;
import com.opentok.io.AsyncSelectionIOBus;
import com.opentok.io.WriteHandler;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.runtime.Workers;
import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;
import com.opentok.sdp.SDPException;
import com.opentok.sdp.SDPFactory;
import com.opentok.sdp.SDPParseException;
import com.opentok.sdp.SessionDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspClientDriver implements RtspClient.RtspRequestResponseHandler, RtpConsumer, RtspClient.Listener {

    private static Logger logger = LoggerFactory.getLogger("opentok-rtsp");

    private String host;
    private int port;
    private String streamId;
    private String context;
    private Mode mode;
    private RtspClient client;
    private SessionImpl session;
    private PublisherImpl publisher;
    private Map<String, String> opentokAuthenticationHeaders;
    /**
     * DESCRIBE fills this with the tracks that got a consumer, and each SETUP response takes the
     * next one off the queue until it is empty and PLAY is sent.
     */
    private Queue<MediaDescription> subscriberTrackSetupQueue;
    /**
     * Holds the track numbers as strings ("1", "2", ...) that the publisher still has to SETUP
     * after ANNOUNCE.
     */
    private Queue<String> publisherTrackSetupQueue;
    private SessionDescription sessionDescription;
    /**
     * Maps an RTP payload type number, taken from a track's rtpmap, to the consumer that decodes
     * it; incoming packets whose payload type has no entry are dropped.
     */
    private Hashtable<Integer, RtpConsumer> rtpConsumerMap;
    private HashMap<String, String> customOpenTokHeaders;
    /**
     * Becomes true only after the RECORD response; until then, and after close(), outgoing packets
     * are completed without being written.
     */
    private boolean isAcceptingRtp;
    /**
     * Number of extra DESCRIBE attempts allowed when the server answers with no media tracks.
     */
    private int retryCounter = 3;

    private Listener driverListener;

    /**
     * A 12-byte buffer built once on the first subscriber packet and rewound after each write so
     * the same bytes are sent every time.
     */
    private ByteBuffer rtcpHeader;
    /**
     * Starts at 0, so the very first received packet in subscriber mode triggers a send.
     */
    private long lastRtcpBroadcast;

    /**
     * Hands out track numbers starting at 1; addTrack turns each one into a control attribute and
     * an even interleaved channel id.
     */
    private AtomicInteger trackCounter = new AtomicInteger(1);

    /**
     * Serializes socket writes between consumeRtpPacket and consumeRtpPackets; contenders that
     * fail tryLock park their packet in blockedPackets instead of waiting.
     */
    private ReentrantLock rtpSendLock = new ReentrantLock();

    /**
     * Packets that arrived while another thread held rtpSendLock; whichever thread holds the lock
     * next drains them.
     */
    private ConcurrentLinkedQueue<OutgoingPacket> blockedPackets = new ConcurrentLinkedQueue<OutgoingPacket>();

    public RtspClientDriver() {
        subscriberTrackSetupQueue = new LinkedList<MediaDescription>();
        publisherTrackSetupQueue = new LinkedList<String>();
        rtpConsumerMap = new Hashtable<Integer, RtpConsumer>();
    }

    /**
     * The host, port, session and mode must be set before this call, since the headers read the
     * session's id, connection id and token. The audio and video flags come from the media types
     * in the current session description, and both are "false" when there is none. The handshake
     * then proceeds entirely through the response callbacks started by options().
     */
    public void connect() throws IOException {
        // Without an explicit context, the path is derived from the session id and stream id, for
        // example "opentok/S/SimpleVideoConference/userStreams/T".
        if (this.context == null) {
            this.setContext(String.format(
                    "opentok/%s/SimpleVideoConference/userStreams/%s",
                    this.session.getSessionId(), this.streamId));
        }

        boolean hasAudio = false;
        boolean hasVideo = false;

        if (this.getSessionDescription() != null) {
            for (MediaDescription description : this.getSessionDescription()
                    .getMediaDescriptions()) {
                if (description.getMedia().getMediaType()
                        .equalsIgnoreCase("video")) {
                    hasVideo = true;
                }
                if (description.getMedia().getMediaType()
                        .equalsIgnoreCase("audio")) {
                    hasAudio = true;
                }
            }
        }

        this.customOpenTokHeaders = new HashMap<String, String>();
        this.customOpenTokHeaders.put("X-OT-HASAUDIO", hasAudio ? "true" : "false");
        this.customOpenTokHeaders.put("X-OT-HASVIDEO", hasVideo ? "true" : "false");
        this.customOpenTokHeaders.put("X-OT-FULLNAME", "hello-android");
        this.customOpenTokHeaders.put("X-OT-CONNECTION-ID", this.session.getConnectionId());
        this.customOpenTokHeaders.put("X-OT-TOKEN", this.session.getToken());
        // The widget id header is only sent when a publisher was attached with setPublisher.
        if (this.publisher != null) {
            this.customOpenTokHeaders.put("X-OT-WIDGET-ID", this.publisher.getInstanceId());
        }

        this.client = new RtspClient(host, port, context, this);
        this.client.setListener(this);
        this.client.options();
    }

    public String getRtspUrl() {
        return String.format("rtsp://%s:%d/%s", this.host, this.port,
                this.context);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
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

    public SessionImpl getSession() {
        return session;
    }

    public void setSession(SessionImpl session) {
        this.session = session;
    }

    public void setPublisher(PublisherImpl publisher) {
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Listener getDriverListener() {
        return driverListener;
    }

    public void setDriverListener(Listener driverListener) {
        this.driverListener = driverListener;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public void setSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public Map<String, String> getOpentokAuthenticationHeaders() {
        return opentokAuthenticationHeaders;
    }

    public void setOpentokAuthenticationHeaders(
            Map<String, String> opentokAuthenticationHeaders) {
        this.opentokAuthenticationHeaders = opentokAuthenticationHeaders;
    }

    /**
     * Sends every RTSP response to the handler for the current mode, and that handler issues the
     * next request of the handshake.
     */
    @Override
    public void requestResponseReceived(RtspRequest request,
            RtspResponse response) {
        switch (this.mode) {
        case Subscriber:
            handleResponseSubscriber(request, response);
            break;

        case Publisher:
            handleResponsePublisher(request, response);

        default:
            break;
        }
    }

    /**
     * Each branch checks its response only with assert statements, which run only when assertions
     * are enabled, and then sends the next request.
     */
    private void handleResponsePublisher(RtspRequest request,
            RtspResponse response) {
        logger.trace("Publisher Response Received:\n" + response);

        if (request.getMethod().equals("OPTIONS")) {
            assert response.getStatusCode() < 400;
            assert response.getHeader("Public").contains("DESCRIBE");
            assert response.getHeader("Public").contains("SETUP");
            assert response.getHeader("Public").contains("PLAY");

            this.client.announce(this.sessionDescription,
                    this.customOpenTokHeaders);

        } else if (request.getMethod().equals("ANNOUNCE")) {
            assert response.getStatusCode() < 400;
            assert response.getHeader("Session") != null;

            this.client.setRtspSessionId(response.getHeader("Session"));

            // For a description with two tracks this queues "1" and "2"; the first is sent at
            // once, and each SETUP response then sends the next, or RECORD once the queue is
            // empty.
            for (Integer i = 1; i <= this.sessionDescription
                    .getMediaDescriptionsCount(); i++) {
                this.publisherTrackSetupQueue.offer(i.toString());
            }
            this.client.setupTrack(this.publisherTrackSetupQueue.poll(),
                    "receive");

        } else if ("SETUP".equals(request.getMethod())) {
            assert response.getStatusCode() < 400;

            if (!this.publisherTrackSetupQueue.isEmpty()) {
                this.client.setupTrack(this.publisherTrackSetupQueue.poll(),
                        "receive");
            } else {
                this.client.record(this.customOpenTokHeaders);
            }
        } else if ("RECORD".equals(request.getMethod())) {
            // From here on, sendRtpPacket actually writes packets to the socket.
            this.isAcceptingRtp = true;
            if (this.driverListener != null) {
                this.driverListener.onDriverStreamingStarted();
            }
        }
    }

    /**
     * Starts with DESCRIBE using the authentication headers, then resolves each advertised track
     * to a consumer, sets up each queued track and finally sends PLAY.
     */
    private void handleResponseSubscriber(RtspRequest request,
            RtspResponse response) {
        logger.trace("Subscriber Response Received:\n" + response);
        if (request.getMethod().equals("OPTIONS")) {
            assert response.getStatusCode() < 400;
            assert response.getHeader("Public").contains("DESCRIBE");
            assert response.getHeader("Public").contains("SETUP");
            assert response.getHeader("Public").contains("PLAY");
            this.client.describe(this.opentokAuthenticationHeaders);
        } else if (request.getMethod().equals("DESCRIBE")) {
            assert response.getStatusCode() < 400;
            assert response.getHeader("Content-Type").equals("application/sdp");
            assert response.getHeader("Session") != null;

            // Later requests carry this session id, so it must be stored before any SETUP is sent.
            this.client.setRtspSessionId(response.getHeader("Session"));

            try {
                SessionDescription mySdp = SDPFactory.parseSessionDescription(new String(
                        response.getBody()));
                logger.trace("Look at my sdp: " + mySdp);

                // Resolve the media tracks that can be consumed and queue them
                // for setup
                if (mySdp.getMediaDescriptionsCount() > 0) {
                    for (MediaDescription description : mySdp
                            .getMediaDescriptions()) {
                        logger.trace("Look at my track: " + description.getAttribute("control").getValue());
                        setupMediaTrack(description);
                        this.subscriberTrackSetupQueue.offer(description);
                    }
                } else if (retryCounter-- > 0) {
                    logger.info("No media tracks, retry describe");
                    Workers.getScheduledExecutorService().schedule(new Runnable() {
                        public void run() {
                            client.describe(opentokAuthenticationHeaders);
                        }
                    }, 1, TimeUnit.SECONDS);
                } else if (driverListener != null) {
                    logger.warn("Abandoning RTSP subscriber handshake: no track media");
                    driverListener.onDriverFailedTrackResolution();
                }

            } catch (SDPParseException e) {
                e.printStackTrace();
            }

            // Only the first track is set up here; the remaining ones are sent one by one from the
            // SETUP branch below.
            if (!this.subscriberTrackSetupQueue.isEmpty()) {
                MediaDescription description = this.subscriberTrackSetupQueue
                        .poll();
                String trackId = description.getAttribute("control").getValue();
                // A control value of "trackID=3" becomes "3", while any other value is sent as it
                // stands.
                if ( trackId.startsWith("trackID") ) { // keep only the value after "="
                    trackId = trackId.split("=")[1];
                }
                this.client.setupTrack(trackId, "play");
            }

        } else if (request.getMethod().equals("SETUP")) {
            assert response.getStatusCode() < 400;
            // An empty queue means the last SETUP was just acknowledged, so PLAY follows.
            if (this.subscriberTrackSetupQueue.isEmpty()) {
                this.client.play();

            } else {
                MediaDescription description = this.subscriberTrackSetupQueue
                        .poll();
                String trackId = description.getAttribute("control").getValue();
                this.client.setupTrack(trackId.startsWith("trackID") ? trackId.split("=")[1] : trackId, "play");
            }

        } else if (request.getMethod().equals("PLAY")) {
            logger.info("subscriber playing");
            if (this.driverListener != null) {
                this.driverListener.onDriverStreamingStarted();
            }
        }
    }

    /**
     * Reads the rtpmap attribute, for example "96 H264/90000", into payload type 96 and codec name
     * "H264". It then asks the driver listener for a consumer for that codec, so driverListener
     * must be set before DESCRIBE returns.
     */
    private void setupMediaTrack(MediaDescription description) {
        String rtpmap = description.getAttribute("rtpmap").getValue();
        assert rtpmap.split(" ").length == 2;

        Integer rtpPayloadId = Integer.parseInt(rtpmap.split(" ")[0]);
        String rtpPayloadType = rtpmap.split(" ")[1];
        String codecName = rtpPayloadType.split("/")[0];

        RtpConsumer consumer = this.driverListener.onDriverNeedsRtpConsumerForCodec(codecName);
        if (consumer != null) {
            logger.trace(String.format("Mapping RTP consumer %s for PT %d codecName=%s", consumer, rtpPayloadId, codecName));

            consumer.setMediaDescription(description);
            this.rtpConsumerMap.put(rtpPayloadId, consumer);
        } else {
            logger.warn(String.format("Unknown media type %s. Bypassing.", codecName));
        }
    }

    /**
     * Also sends the fixed control header back over the RTSP socket at most once every 10 seconds
     * while subscribing. That sending is driven by incoming packets, not a timer.
     */
    @Override
    public void rtpPacketReceived(RtpDataPacket packet, int rtpChannelId) {
        
        long currentTime = System.currentTimeMillis();
        if (Mode.Subscriber == this.mode && ( currentTime - lastRtcpBroadcast > 10000)) {
            if (rtcpHeader == null) {
                rtcpHeader = ByteBuffer.allocate(12);
                rtcpHeader.put((byte)0x24);
                rtcpHeader.put((byte)0x01);                
                rtcpHeader.putChar((char)0x08);
                rtcpHeader.put((byte)0x80);
                rtcpHeader.put((byte)0xc9);
                rtcpHeader.putChar((char)0x01);
                // The last four bytes are a random value chosen once per driver.
                rtcpHeader.putInt((int)(Math.random() * Integer.MAX_VALUE));
                rtcpHeader.flip();

            }
            try {
                AsyncSelectionIOBus.getInstance().write(this.client.getSocketChannel(), rtcpHeader, new WriteHandler() {
                    public void onWriteDone(Channel c, ByteBuffer b) {
                        logger.trace("subscriber sent rtcp RR");
                        // After a complete write, position equals the limit of 12; flip sets
                        // position back to 0 with limit 12, so the next send writes the same 12
                        // bytes again.
                        rtcpHeader.flip();
                        
                    }

                    @Override
                    public void onChannelClosed(Channel c) {
                        logger.info("subscriber channel closed?");
                        close();
                    }
                });
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            }
            
            // The timestamp advances even when the write threw, so a failed send waits another 10
            // seconds before it is tried again.
            lastRtcpBroadcast = currentTime;
        }
        
        // data rtp ids are even, drop other ids.
        if( rtpChannelId % 2 == 0  ) {
            // The payload type selects the consumer registered by setupMediaTrack; packets of
            // unmapped types are ignored.
            RtpConsumer consumer = this.rtpConsumerMap.get(packet.getPT());
            if (consumer != null) {
                consumer.consumeRtpPacket(packet, null);
            }
        }
    }

    /**
     * Before RECORD has succeeded, or after close(), the packet is reported as consumed without
     * being written, so producers waiting on the handler keep going. A closed channel on write
     * reports onDriverFailed and closes the driver.
     */
    private void sendRtpPacket(final RtpPacket rtpPacket,
            final CompletionHandler handler) {
        
        if (this.isAcceptingRtp) {

            SocketChannel channel = this.client.getSocketChannel();
            AsyncSelectionIOBus ioBus = AsyncSelectionIOBus.getInstance();

            ByteBuffer buffer = rtpPacket.getPacketData(true);
        
            try {
                ioBus.write(channel, buffer, new WriteHandler() {
                    public void onWriteDone(Channel c, ByteBuffer b) {
                        handler.rtpPacketConsumptionCompleted(rtpPacket);
                    }
    
                    @Override
                    public void onChannelClosed(Channel c) {
                        logger.info("publisher channel closed?");
                        close();
                    }
                });
            } catch (ClosedChannelException e) {
                e.printStackTrace();
                driverListener.onDriverFailed();
                close();
            }
        
        } else {
            handler.rtpPacketConsumptionCompleted(rtpPacket);
        }
    }
    
    /**
     * Callers must hold rtpSendLock, so queued packets go out in their own order before the
     * caller's new packets.
     */
    private void flushBlockedPackets() {
        // fire up the blocked packets
        OutgoingPacket outgoingPacket = blockedPackets.poll();
        while( outgoingPacket != null ) {
            sendRtpPacket(outgoingPacket.rtpPacket, outgoingPacket.handler);
            outgoingPacket = blockedPackets.poll();
        }
    }

    /**
     * When another thread holds the lock, the packet is queued and this call returns at once. The
     * holder flushes it, and its handler is called from that thread.
     */
    @Override
    public void consumeRtpPacket(RtpPacket rtpPacket,
            final CompletionHandler handler) {

        if( !rtpSendLock.tryLock() ) {
            blockedPackets.offer(new OutgoingPacket(rtpPacket, handler));
            return;
        }
        
        try {
            flushBlockedPackets();
            sendRtpPacket(rtpPacket, handler);     
        } finally {
            rtpSendLock.unlock();
        }
        
    }

    /**
     * Does nothing until RECORD has succeeded. Otherwise it blocks for the lock, sends the whole
     * batch with the same handler, then drains any packets queued in the meantime.
     */
    @Override
    public void consumeRtpPackets(final List<RtpPacket> rtpPackets,
            final CompletionHandler handler) {
        if (this.isAcceptingRtp) {

            rtpSendLock.lock();
            try {
            for (RtpPacket rtpPacket: rtpPackets) {              
                sendRtpPacket(rtpPacket, handler);
            }
            flushBlockedPackets();
            } finally {
                rtpSendLock.unlock();
            }
        }
    }

    /**
     * Stops outgoing writes first, disconnects the RTSP client, closes and forgets every mapped
     * consumer, and drops the session, publisher and listener. A consumer whose close fails is
     * only printed and does not stop the rest.
     */
    @Override
    public void close() {
        this.isAcceptingRtp = false;
        this.client.disconnect();
        for ( Map.Entry<Integer, RtpConsumer> entry: rtpConsumerMap.entrySet() ) {
            try {
                entry.getValue().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        rtpConsumerMap.clear();
        session = null;
        publisher = null;
        driverListener = null;
    }

    @Override
    public void setMediaDescription(MediaDescription description) {
    }

    /**
     * Gives every media description in trackDescription the same "trackid=N" control attribute and
     * adds it to this driver's session description, which must already exist. The producer is
     * wired to send into this driver on channel (N - 1) * 2, so track 1 uses 0 and track 2 uses 2.
     * Both run before connect() so that ANNOUNCE carries the tracks.
     */
    public void addTrack(RtpProducer rtpSource,
            SessionDescription trackDescription) {
        try {
            Integer trackId = trackCounter.getAndIncrement();

            for (MediaDescription description : trackDescription
                    .getMediaDescriptions()) {
                description.addAttribute(Attribute.parse("a=control:trackid="
                        + trackId));
                this.getSessionDescription().addMediaDescription(description);
            }

            rtpSource.setRtpChannelId((byte) ((trackId - 1) * 2));
            rtpSource.setRtpConsumer(this);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SDPException e) {
            e.printStackTrace();
        }

    }

    /**
     * A dropped RTSP connection is reported to the listener as a driver failure.
     */
    @Override
    public void onRtspClientDisconnected() {
        if (this.driverListener != null) {
            this.driverListener.onDriverFailed();
        }
    }

    /**
     * Callbacks from the driver to its owner: it reports when streaming starts or fails, and
     * supplies decoders for codec names during subscriber setup.
     */
    public interface Listener {
        public void onDriverStreamingStarted();

        public RtpConsumer onDriverNeedsRtpConsumerForCodec(String mediaType);

        public void onDriverFailedTrackResolution();

        public void onDriverFailed();
    }

    /**
     * Chooses which handshake requestResponseReceived follows and whether received packets trigger
     * the periodic control send.
     */
    public enum Mode {
        Subscriber, Publisher
    }

    /**
     * Holds a packet and its completion handler while a send is blocked on rtpSendLock.
     */
    private static class OutgoingPacket {
        private RtpPacket rtpPacket;
        private CompletionHandler handler;

        public OutgoingPacket(RtpPacket packet, CompletionHandler handler) {
            this.rtpPacket = packet;
            this.handler = handler;
        }
    }
}
