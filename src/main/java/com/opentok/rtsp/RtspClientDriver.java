/*
 * Runs an RTSP handshake through an RtspClient, then moves RTP between the socket and codec
 * consumers. connect builds the custom X-OT headers and sends OPTIONS. Each response comes back
 * through requestResponseReceived, which follows the subscriber chain (OPTIONS, DESCRIBE, one
 * SETUP per track, PLAY) or the publisher chain (OPTIONS, ANNOUNCE, one SETUP per track, RECORD)
 * according to mode. Subscribers route incoming RTP by payload type to consumers mapped from the
 * SDP. Publishers write producer packets to the same socket once the RECORD response sets
 * isAcceptingRtp.
 */
package com.opentok.rtsp;

import com.opentok.android.Stream;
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

/**
 * One instance backs one connection: it is its own RTSP response handler, client listener and RTP
 * consumer, and close clears its consumer map and nulls the session, publisher and listener.
 */
public class RtspClientDriver implements
		RtspClient.RtspRequestResponseHandler, RtpConsumer, RtspClient.Listener {
	private static Logger logger = LoggerFactory.getLogger("opentok-rtsp");
	/**
	 * Caps how often DESCRIBE is re-sent when the SDP lists fewer media than the stream
	 * advertises; with one second between tries, a subscriber waits about ten seconds before
	 * giving up.
	 */
	private static final int MAX_DESCRIBE_RETRIES = 10;
	private String host;
	private int port;
	private SessionImpl session;
	private PublisherImpl publisher;
	private Stream stream;
	private String streamId;
	/**
	 * Path part of the RTSP URL; connect derives it from the session and stream ids when it is
	 * still null.
	 */
	private String context;
	private Mode mode;
	private RtspClient client;
	/**
	 * Sent with DESCRIBE in subscriber mode and set from outside, unlike customOpenTokHeaders,
	 * which connect builds for ANNOUNCE and RECORD.
	 */
	private Map<String, String> opentokAuthenticationHeaders;
	/**
	 * Subscriber media sections awaiting SETUP, filled from the DESCRIBE SDP and drained one per
	 * SETUP response.
	 */
	private Queue<MediaDescription> subscriberTrackSetupQueue;
	/**
	 * Publisher track indices "1".."n" awaiting SETUP after ANNOUNCE.
	 */
	private Queue<String> publisherTrackSetupQueue;
	/**
	 * For a publisher, the SDP announced to the server, grown by addTrack; connect also scans it
	 * to fill the HASAUDIO and HASVIDEO headers.
	 */
	private SessionDescription sessionDescription;
	private Hashtable<Integer, RtpConsumer> rtpConsumerMap;
	private HashMap<String, String> customOpenTokHeaders;
	/**
	 * Next track id for addTrack, starting at 1 so ids line up with the "1".."n" indices used in
	 * publisher SETUP.
	 */
	private AtomicInteger trackCounter = new AtomicInteger(1);

    /**
     * Set only by the RECORD response and cleared by close; while false, sendRtpPacket completes
     * packets without writing them.
     */
    private boolean isAcceptingRtp;
    private Listener driverListener;

    private ByteBuffer       rtcpHeader;
    /**
     * Milliseconds of the last receiver report; starting at 0 makes the first received packet send
     * one.
     */
    private long             lastRtcpBroadcast;
    private int describeRetries = 0;

	public enum Mode {
		Subscriber, Publisher
	};

	public RtspClientDriver() {
		subscriberTrackSetupQueue = new LinkedList<MediaDescription>();
		publisherTrackSetupQueue = new LinkedList<String>();
		rtpConsumerMap = new Hashtable<Integer, RtpConsumer>();
	}

	/**
	 * Requires host, port and mode, plus either a context or both session and stream. It returns
	 * once OPTIONS is sent, and every later step is driven by responses.
	 */
	public void connect() throws IOException {
		if (null == context) {
			setContext(String.format("opentok/%s/SimpleVideoConference/userStreams/%s", session.getSessionId(), stream.getStreamId()));
		}
							
		boolean hasAudio = false;
		boolean hasVideo = false;

		// With no local SDP, as for a subscriber that never set one, both flags stay false.
		if (null != getSessionDescription()) {
			for (MediaDescription mediaDescription : getSessionDescription().getMediaDescriptions())
			{
				if (mediaDescription.getMedia().getMediaType().equalsIgnoreCase("video")) {
					hasVideo = true;
				}
				if (mediaDescription.getMedia().getMediaType().equalsIgnoreCase("audio")) {
					hasAudio = true;
				}
			}
		}

		// Rebuilt on each connect; without a session the map stays empty, so ANNOUNCE and RECORD
		// carry no custom headers.
		customOpenTokHeaders = new HashMap<String, String>();
		if (null != session) {
			customOpenTokHeaders.put("X-OT-HASAUDIO", hasAudio ? "true" : "false");
			customOpenTokHeaders.put("X-OT-HASVIDEO", hasVideo ? "true" : "false");
			customOpenTokHeaders.put("X-OT-FULLNAME", getStream().getName());
			customOpenTokHeaders.put("X-OT-CONNECTION-ID", this.session.getConnectionId());
			customOpenTokHeaders.put("X-OT-TOKEN", session.getToken());
			if (null != publisher)
			{						
				customOpenTokHeaders.put("X-OT-WIDGET-ID", publisher.getInstanceId());			
			}
		}

		// Passing this as handler routes the OPTIONS reply back into requestResponseReceived.
		client = new RtspClient(host, port, context, this);
		client.setListener(this);
		client.options();
	}

    public String getRtspUrl() {
        return String.format("rtsp://%s:%d/%s", host, port, context);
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

	public Stream getStream() {
		return stream;
	}

	/**
	 * Also copies the stream id, so stream must be non-null; a later setStreamId overrides the
	 * copy.
	 */
	public void setStream(Stream stream) {
		this.stream = stream;
		this.streamId = stream.getStreamId();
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

	// RtpConsumer

	@Override
	public void setMediaDescription(MediaDescription mediaDescription) {

	}

	@Override
	public void rtpPacketReceived(RtpDataPacket packet, int rtpChannelId) {
        long now = System.currentTimeMillis();
        if (Mode.Subscriber == mode &&
                now - lastRtcpBroadcast > 10000L)
        {
            // Built once and flipped so position 0 and limit 12 are ready for writing.
            if (null == rtcpHeader)
            {
                // interleaved RTCP receiver report with a random SSRC
                rtcpHeader = ByteBuffer.allocate(12);
                rtcpHeader.put((byte) 36);
                rtcpHeader.put((byte) 1);
                rtcpHeader.putChar((char) 8);
                rtcpHeader.put((byte) 0x80);
                rtcpHeader.put((byte) 0xc9);
                rtcpHeader.putChar((char) 1);
                rtcpHeader.putInt((int)(Math.random() * Integer.MAX_VALUE));
                rtcpHeader.flip();
            }

            try
            {
                // The write consumes the buffer; onWriteDone flips it back to position 0 and limit
                // 12 so the same 12 bytes can be sent at the next interval.
                AsyncSelectionIOBus.getInstance().write(client.getSocketChannel(), rtcpHeader, new WriteHandler()
                {
                    @Override
                    public void onWriteDone(Channel c, ByteBuffer b)
                    {
                        logger.trace("subscriber sent rtcp RR");
                        rtcpHeader.flip();
                    }

                    @Override
                    public void onChannelClosed(Channel c)
                    {
                        logger.info("subscriber channel closed?");
                        close();
                    }

                    @Override
                    public void onWriteCancelled(Channel c, ByteBuffer b)
                    {
                        logger.info("subscriber rtcp RR coult not be sent?");
                    }
                });
            } catch (ClosedChannelException e)
            {
                e.printStackTrace();
            }

            // Updated even when the write threw, so a failure waits for the next 10-second window
            // instead of retrying on every packet.
            lastRtcpBroadcast = now;
        }

		// even channels carry RTP, odd ones RTCP
		if (rtpChannelId % 2 == 0) {
			// Packets whose payload type has no mapped consumer are dropped; the handler is null
			// because nothing here waits on completion.
			RtpConsumer consumer = rtpConsumerMap.get(packet.getPT());
			if (null != consumer) {
				consumer.consumeRtpPacket(packet, null);
			}
		}
	}

    /**
     * Holds a packet and its completion handler while another thread holds rtpSendLock.
     */
    private static class OutgoingPacket
    {
        private RtpPacket rtpPacket;
        private CompletionHandler handler;

        public OutgoingPacket(RtpPacket packet, CompletionHandler handler)
        {
            this.rtpPacket = packet;
            this.handler = handler;
        }
    }

    /**
     * Serialises writes so packets reach the write bus in call order; consumeRtpPacket only tries
     * it and parks packets rather than blocking.
     */
    private ReentrantLock rtpSendLock = new ReentrantLock();

    private ConcurrentLinkedQueue<OutgoingPacket> blockedPackets = new ConcurrentLinkedQueue<OutgoingPacket>();

    /**
     * Writes one packet to the RTSP socket through the shared write bus and calls the handler when
     * the write finishes; before RECORD or after close it completes the packet at once, so
     * producers are not held up.
     */
    private void sendRtpPacket(RtpPacket rtpPacket, final CompletionHandler handler)
    {
        if (isAcceptingRtp) {
            // rtp
            SocketChannel         channel = client.getSocketChannel();
            AsyncSelectionIOBus writeBus = AsyncSelectionIOBus.getInstance();

            ByteBuffer            buffer = rtpPacket.getPacketData(true);

            try
            {
                int priority = 0;
                // Payload type 96 gets priority 1 on the write bus; every other packet gets 0.
                if (rtpPacket instanceof RtpDataPacket && 96 == ((RtpDataPacket)rtpPacket).getPT()) priority = 1;

                writeBus.write(channel, buffer, new WriteHandler() {
                    @Override
                    public void onWriteDone(Channel c, ByteBuffer b) {
                        handler.rtpPacketConsumptionCompleted(rtpPacket);
                    }

                    @Override
                    public void onChannelClosed(Channel c) {
                        logger.info("publisher channel closed?");
                        close();
                    }

                    @Override
                    public void onWriteCancelled(Channel c, ByteBuffer b) {
                        logger.info("rtp write cancelled!");
                    }
                }, priority);
            } catch (ClosedChannelException e)
            {
                // A closed socket is fatal: the listener hears onDriverFailed before close nulls
                // it.
                e.printStackTrace();
                driverListener.onDriverFailed();
                close();
            }
        } else {
            handler.rtpPacketConsumptionCompleted(rtpPacket);
        }
    }

    /**
     * Must run under rtpSendLock; it drains parked packets in arrival order, and a packet parked
     * after the last poll waits for the next call that takes the lock.
     */
    private void flushBlockedPackets()
    {
        // fire up the blocked packets
        OutgoingPacket blockedPacket = blockedPackets.poll();

        while (null != blockedPacket)
        {
            sendRtpPacket(blockedPacket.rtpPacket, blockedPacket.handler);
            blockedPacket = blockedPackets.poll();
        }
    }

    @Override
	public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler handler) {
        if (!rtpSendLock.tryLock())
        {
            blockedPackets.offer(new OutgoingPacket(rtpPacket, handler));
            return;
        }

        try
        {
            flushBlockedPackets();
            sendRtpPacket(rtpPacket, handler);
        } finally {
            rtpSendLock.unlock();
        }
	}

	@Override
	public void consumeRtpPackets(List<RtpPacket> packets,
			CompletionHandler handler) {
        if (isAcceptingRtp)
        {
            rtpSendLock.lock();
            try
            {
                for (RtpPacket p : packets)
                {
                    sendRtpPacket(p, handler);
                }
                flushBlockedPackets();
            } finally {
                rtpSendLock.unlock();
            }
        }
	}

	public void close() {
        // Cleared first, so producer packets arriving during teardown complete without a write.
        isAcceptingRtp = false;
		client.disconnect();
		for (Map.Entry<Integer, RtpConsumer> entry : rtpConsumerMap.entrySet()) {
			try {
				// An IOException from one consumer is printed, and the loop goes on to close the
				// rest.
				entry.getValue().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		rtpConsumerMap.clear();

        // Callbacks that check driverListener for null skip notification after this.
        session = null;
        publisher = null;
        driverListener = null;
	}

	// end RtpConsumer
	// Interfaces: RtspRequestResponseHandler
	@Override
	public void requestResponseReceived(RtspRequest request,
			RtspResponse response) {
		// Mode must be set before connect; switching on a null enum throws NullPointerException.
		switch (mode) {
		case Subscriber:
			handleResponseSubscriber(request, response);
			break;
		case Publisher:
			handleResponsePublisher(request, response);
			break;
		}
	}

	private void handleResponsePublisher(RtspRequest request,
			RtspResponse response) {
		logger.trace("Publisher Response Received:\n" + response);
		if (request.getMethod().equals("OPTIONS")) {
			// These checks run only with assertions enabled; otherwise the next request goes out
			// whatever the status.
			assert (response.getStatusCode() < 400);
			assert (response.getHeader("Public").contains("DESCRIBE"));
			assert (response.getHeader("Public").contains("SETUP"));
			assert (response.getHeader("Public").contains("PLAY"));

			client.announce(sessionDescription, customOpenTokHeaders);
		} else if (request.getMethod().equals("ANNOUNCE")) {
			assert (response.getStatusCode() < 400);
			assert(null != response.getHeader("Session"));
			client.setRtspSessionId(response.getHeader("Session"));
			// For example, an SDP with audio and video queues "1" and "2"; "1" is sent now and "2"
			// after the first SETUP response.
			for (Integer i = 1; i <= sessionDescription.getMediaDescriptionsCount(); i++) {
				publisherTrackSetupQueue.offer(i.toString());
			}
			client.setupTrack(publisherTrackSetupQueue.poll(), "receive");
		} else if ("SETUP".equals(request.getMethod())) {
			assert (response.getStatusCode() < 400);

			if (!publisherTrackSetupQueue.isEmpty()) {
				client.setupTrack(publisherTrackSetupQueue.poll(), "receive");
			} else {
				client.record(customOpenTokHeaders);
			}

		} else if ("RECORD".equals(request.getMethod())) {
            isAcceptingRtp = true;
			if (null != driverListener) {
				driverListener.onDriverStreamingStarted();
			}
		}
	}

	private void handleResponseSubscriber(RtspRequest request,
			RtspResponse response) {
		logger.trace("Subscriber Response Received:\n" + response);
		if (request.getMethod().equals("OPTIONS")) {
			assert (response.getStatusCode() < 400);
			assert (response.getHeader("Public").contains("DESCRIBE"));
			assert (response.getHeader("Public").contains("SETUP"));
			assert (response.getHeader("Public").contains("PLAY"));

			client.describe(opentokAuthenticationHeaders);

		} else if (request.getMethod().equals("DESCRIBE")) {
			assert (response.getStatusCode() < 400);
			assert (response.getHeader("Content-Type").equals("application/sdp"));
			assert(null != response.getHeader("Session"));
			client.setRtspSessionId(response.getHeader("Session"));

			try {
				SessionDescription mySdp = SDPFactory.parseSessionDescription(new String(response.getBody()));
				// The expected count comes from the stream's audio and video flags: a stream with
				// both expects 2, so an SDP with one section is retried.
				int expectedMediaCount = 0;
				if (stream.hasAudio()) expectedMediaCount++;
				if (stream.hasVideo()) expectedMediaCount++;

				if (mySdp.getMediaDescriptionsCount() < expectedMediaCount &&
						describeRetries < MAX_DESCRIBE_RETRIES)
				{
					describeRetries++;
					logger.trace("RTSP Describe SDP is missing media elements. Retrying");
					// The retry runs on a shared executor one second later, and its response
					// re-enters this branch and parses again.
					Workers.getScheduledExecutorService().schedule(new Runnable() {
						@Override
						public void run() {
							client.describe(opentokAuthenticationHeaders);
						}
					}, 1, TimeUnit.SECONDS);
					return;
				} else if (mySdp.getMediaDescriptionsCount() < expectedMediaCount &&
						describeRetries >= MAX_DESCRIBE_RETRIES)
				{
					logger.trace("Expected number of media tracks (%d) does not match SDP (%d)", expectedMediaCount, mySdp.getMediaDescriptionsCount());
					logger.warn("Abandoning RTSP subscriber handshake: no track media");
					// driverListener must be non-null here; the queue stays empty, so no SETUP
					// follows and the handshake ends.
					this.driverListener.onDriverFailedTrackResolution();
				} else {
					logger.trace("Look at my sdp: " + mySdp);
					// Resolve the media tracks that can be consumed and queue them
					// for setup
					if (mySdp.getMediaDescriptionsCount() > 0) {
						for (MediaDescription mediaDesc : mySdp.getMediaDescriptions()) {
							logger.trace("Look at my track: "+ mediaDesc.getAttribute("control").getValue());
							// Registers a consumer per section before SETUP so RTP arriving after
							// PLAY can be routed; sections are queued even when no consumer is
							// found.
							setupMediaTrack(mediaDesc);
							subscriberTrackSetupQueue.offer(mediaDesc);
						}
					}
				}
			} catch (SDPParseException e) {
				// After a parse failure nothing is queued, so no SETUP is sent.
				logger.error("Failed on handle Describe Response Subscriber parsing SDP");
				e.printStackTrace();
			}

			// Starts the SETUP chain with the first section; the rest follow from SETUP responses.
			if (!subscriberTrackSetupQueue.isEmpty()) {
				MediaDescription mediaDescription = subscriberTrackSetupQueue.poll();
				String control = mediaDescription.getAttribute("control").getValue();

				// A control value such as trackID=2 is reduced to 2; other values are sent
				// unchanged.
				if (control.startsWith("trackID"))
				{
					control = control.split("=")[1];
				}
				client.setupTrack(control, "play");
			}

		} else if (request.getMethod().equals("SETUP")) {
			assert (response.getStatusCode() < 400);

			// An empty queue after a SETUP means every section is set up, so PLAY follows.
			if (subscriberTrackSetupQueue.isEmpty()) {
				// last track queued
				client.play();
			} else {
				MediaDescription mediaDescription = subscriberTrackSetupQueue.poll();
				String control = mediaDescription.getAttribute("control").getValue();
				client.setupTrack(control.startsWith("trackID") ? control.split("=")[1] : control, "play");
			}

		} else if (request.getMethod().equals("PLAY")) {
			logger.info("subscriber playing");
			if (null != driverListener) {
				driverListener.onDriverStreamingStarted();
			}
		}

	}

	private void setupMediaTrack(MediaDescription mediaDescription) {
		// Parses rtpmap, for example "96 H264/90000" into payload type 96 and codec H264, then
		// asks the listener for a consumer for that codec; a non-numeric payload type throws
		// NumberFormatException.
		String rtpmap = mediaDescription.getAttribute("rtpmap").getValue();
        assert (rtpmap.split(" ").length == 2);
		Integer rtpPayloadId = Integer.parseInt(rtpmap.split(" ")[0]);
		String rtpPayloadType = rtpmap.split(" ")[1];
		String codecName = rtpPayloadType.split("/")[0];

		RtpConsumer rtpConsumer = null != driverListener ? driverListener.onDriverNeedsRtpConsumerForCodec(codecName) : null;
		if (null != rtpConsumer) {
			logger.trace(
					String.format("Mapping RTP consumer %s for PT %d codecName=%s",
							rtpConsumer, rtpPayloadId, codecName));
			rtpConsumer.setMediaDescription(mediaDescription);
			// A later section with the same payload type replaces the earlier mapping.
			rtpConsumerMap.put(rtpPayloadId, rtpConsumer);
		} else {
			logger.warn(String.format("Unknown media type %s. Bypassing.", codecName));
		}
	}

	public void addTrack(RtpProducer rtpProducer,
			SessionDescription sessionDescription) {
		try {
			Integer trackId = this.trackCounter.getAndIncrement();
			for (MediaDescription mediaDescription : sessionDescription.getMediaDescriptions())
			{
				mediaDescription.addAttribute(Attribute.parse("a=control:trackid="+trackId));
				this.getSessionDescription().addMediaDescription(mediaDescription);
			}
			// Even ids carry RTP, matching the receive path's rule that odd channels carry RTCP.
			rtpProducer.setRtpChannelId((byte)((trackId -1) * 2));
			rtpProducer.setRtpConsumer(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SDPException e) {
			e.printStackTrace();
		}
	}

	public void onRtspClientDisconnected()
	{
        // A disconnect at any stage is reported as onDriverFailed.
        if (null != driverListener) {
            driverListener.onDriverFailed();
        }
	}

	/**
	 * onDriverStreamingStarted fires on the PLAY or RECORD reply; onDriverNeedsRtpConsumerForCodec
	 * is asked once per DESCRIBE media section.
	 */
	public interface Listener {
		void onDriverStreamingStarted();

		RtpConsumer onDriverNeedsRtpConsumerForCodec(String codecName);

        void onDriverFailedTrackResolution();

        void onDriverFailed();
	}

}
