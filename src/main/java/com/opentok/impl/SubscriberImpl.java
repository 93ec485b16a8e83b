/*
 * Subscribes to one stream over RTSP and plays it. connect points an RtspClientDriver at the
 * session's media server on port 1935, and the driver then asks for an RTP consumer for each
 * codec. For H264 a software decode-and-draw chain is built, and for SPEEX an audio chain, both
 * reporting to SubscriberStatistics. When streaming starts, the start time is recorded, QoS
 * reports are scheduled and the listener is notified; destroy undoes this and detaches from the
 * session. setSession must run before connect, because connect reads the session's info.
 */
package com.opentok.impl;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.opentok.android.OpentokException;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.clientevents.ClientLogger;
import com.opentok.media.AbstractCodec;
import com.opentok.media.AndroidAudioRenderer;
import com.opentok.media.AndroidSurfaceRenderer;
import com.opentok.media.avc.AvcDecoder;
import com.opentok.media.avc.AvcSoftDecoder;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.codec.AvcDepacketizer;
import com.opentok.rtp.codec.SpeexDepacketizer;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;
import com.opentok.stat.SubscriberStatistics;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports itself to ClientLogger under the widget type "Subscriber".
 */
public class SubscriberImpl extends Subscriber implements RtspClientDriver.Listener, ClientLogger.Reportable {
    protected static Logger logger = LoggerFactory.getLogger("opentok-subscriber");

    /**
     * Set only when streaming starts. Before that it is zero, so getUptimeMillis returns the
     * current wall-clock time itself.
     */
    private long startTime;
    private SurfaceView subscriberView;
    private SubscriberStatistics statistics = new SubscriberStatistics();
    /**
     * These flags are kept even before any depacketizer exists, so a depacketizer built later
     * starts with the right muted state.
     */
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    /**
     * Both stay null until the driver asks for a consumer for that codec.
     */
    private AvcDepacketizer avcDepacketizer;
    private SpeexDepacketizer speexDepacketizer;

    /**
     * The view is created here; the H264 renderer later draws onto its holder.
     */
    public SubscriberImpl(Context context, Stream stream) {
        super(stream);
        this.subscriberView = new SurfaceView(context);
    }

    public void setSession(SessionImpl session) {
        this.session = session;
    }

    /**
     * Starts the RTSP subscription of the stream on the session's media server.
     */
    public void connect() {
        // initialize the RTSP client
        RtspClientDriver rtspClient = new RtspClientDriver();
        rtspClient.setMode(RtspClientDriver.Mode.Subscriber);
        rtspClient.setHost(session.getSessionInfo().mediaServerHostname);
        // The media server port is fixed at 1935.
        rtspClient.setPort(1935);
        rtspClient.setStream(stream);
        rtspClient.setSession(session);
        rtspClient.setDriverListener(this);
        rtspClientDriver = rtspClient;
        try {
            rtspClientDriver.connect();
        } catch (IOException e) {
            logger.warn("subscriber connect failed", e);
            // A failed connect goes through the same path as a driver failure: the listener gets
            // FailedToConnect and the subscriber is destroyed.
            onDriverFailed();
        }
    }

    /**
     * The null check on rtspClientDriver makes repeated calls do nothing, for example a user call
     * after onDriverFailed already destroyed it. The session is told to drop this subscriber
     * before its reference is cleared, and the driver listener is cleared before close so this
     * object gets no further driver callbacks.
     */
    @Override
    public synchronized void destroy() {
        if (rtspClientDriver != null) {

            Map<String, String> componentUnloadedReport = ClientLogger.generateComponentUnloadedReport(this);
            ClientLogger.sendClientEvent(componentUnloadedReport);

            stopClientQos();
            session.subscriberWillClose(this);

            rtspClientDriver.setDriverListener(null);
            rtspClientDriver.close();

            session = null;
            rtspClientDriver = null;
        }        
    }

    @Override
    public View getView() {
        return subscriberView;
    }

    @Override
    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    @Override
    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    @Override
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
        // A running audio chain is muted or unmuted at once. Otherwise the flag is applied when
        // the chain is built.
        if (null != speexDepacketizer) {
            speexDepacketizer.setMuted(!subscribeToAudio);
        }
    }

    @Override
    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
        if (null != avcDepacketizer) {
            avcDepacketizer.setMuted(!subscribeToVideo);
        }
    }

    public SubscriberStatistics getStatistics() {
        return statistics;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public SessionImpl getSessionImpl() {
        return session;
    }

    @Override
    public String getStreamId() {
        return stream.getStreamId();
    }

    @Override
    public String getMediaHostname() {
        return rtspClientDriver.getHost();
    }

    public RtspClientDriver getRtspClientDriver() {
        return rtspClientDriver;
    }

    @Override
    public long getUptimeMillis() {
        return System.currentTimeMillis() - this.startTime;
    }

    @Override
    public RtpConsumer onDriverNeedsRtpConsumerForCodec(String codec) {
        // Render with a software decoder
        if (codec.equals("H264")) {
            avcDepacketizer = new AvcDepacketizer();
            final AvcSoftDecoder decoder = new AvcSoftDecoder();
            final AndroidSurfaceRenderer renderer = new AndroidSurfaceRenderer(subscriberView.getHolder());

            // Each time the decoder signals it can be polled, a ready frame is drawn and its size
            // and count go to the statistics. A null poll means no frame yet.
            AbstractCodec.DecoderMonitor decoderMonitor = new AbstractCodec.DecoderMonitor() {
                @Override
                public void onDecoderCanPoll() {
                    AvcDecoder.DecoderOutput decoderOutput = decoder.pollDecoder();
                    if (decoderOutput != null) {
                        renderer.drawPixels(decoderOutput.pixelData, decoderOutput.width, decoderOutput.height);
                        statistics.setVideoResolution(decoderOutput.width, decoderOutput.height);
                        statistics.didRenderFrame();
                    }
                }
            };
            decoder.attachDecoderMonitor(decoderMonitor);
            avcDepacketizer.setAvcDecoder(decoder);
            avcDepacketizer.setNetworkSubscriber(statistics);
            avcDepacketizer.setMuted(!subscribeToVideo);
            return avcDepacketizer;
        }

        if (codec.equals("SPEEX")) {
            AudioPipeline audioPipeline = new AudioPipeline();
            speexDepacketizer = audioPipeline.speexDepacketizer;
            speexDepacketizer.setNetworkSubscriber(statistics);
            speexDepacketizer.setMuted(!subscribeToAudio);
            return audioPipeline.getRtpConsumer();
        }

        return null;
    }

    @Override
    public void onDriverStreamingStarted() {
        this.startTime = System.currentTimeMillis();
        // QoS reporting starts here, when media flows, not when connect is called.
        startClientQos();

        Map<String, String> componentLoadedReport = ClientLogger.generateComponentLoadedReport(this);
        ClientLogger.sendClientEvent(componentLoadedReport);

        if (listener != null) {
            listener.onSubscriberConnected(this);
        }
    }

    @Override
    public void onDriverFailed() {
        if (listener != null) {
            // Notifies the listener first, then tears everything down through destroy.
            listener.onSubscriberException(this, new OpentokException(OpentokException.Domain.SubscriberErrorDomain, OpentokException.ErrorCode.FailedToConnect));
        }
        destroy();
    }

    @Override
    public void onDriverFailedTrackResolution() {
        // the driver couldn't determine the properties of the publisher's tracks
        if (listener != null) {
            // Unlike onDriverFailed, this reports NoStreamMedia but leaves the subscriber
            // connected.
            listener.onSubscriberException(this, new OpentokException(OpentokException.Domain.SubscriberErrorDomain, OpentokException.ErrorCode.NoStreamMedia));
        }
    }

    /**
     * Builds the audio chain: a renderer with a jitter buffer and the native Speex codec, started
     * before the depacketizer is attached to feed it.
     */
    private static class AudioPipeline {
        SpeexDepacketizer speexDepacketizer;

        public AudioPipeline() {
            AndroidAudioRenderer renderer = new AndroidAudioRenderer();
            renderer.setUseJitterBuffer(true);
            renderer.configureInputFormat(16000, 1, 16);

            SpeexNativeCodec codec = new SpeexNativeCodec();
            renderer.setCodec(codec);

            renderer.start();

            speexDepacketizer = new SpeexDepacketizer();
            speexDepacketizer.setRenderer(renderer);
        }

        public RtpConsumer getRtpConsumer() {
            return speexDepacketizer;
        }
    }

    /**
     * The futures are kept so that stopClientQos can cancel both schedules.
     */
    private QosSender qosSender;
    private ScheduledFuture<?> qosSenderFutureFirst;
    private ScheduledFuture<?> qosSenderFuturePeriodic;

    /**
     * Builds a QoS report from this subscriber, logs it at verbose level and sends it.
     */
    private class QosSender implements Runnable {
        @Override
        public void run() {

            Map<String, String> qosEvent = ClientLogger.generateQosReport(SubscriberImpl.this);
            Log.v("opentok-subscriber", String.format("subscriber qos report: %s", qosEvent));
            ClientLogger.sendQoS(qosEvent);
        }
    }

    /**
     * Reports go out at 10 s, then at 30 s, 60 s, 90 s and so on after streaming starts. The
     * single sender is reused by both schedules.
     */
    protected void startClientQos() {
        if (qosSender == null) {
            qosSender = new QosSender();
        }
        // first shot
        qosSenderFutureFirst = Workers.getScheduledExecutorService()
                .schedule(qosSender, 10, TimeUnit.SECONDS);
        // periodic shots (30 seconds)
        qosSenderFuturePeriodic = Workers.getScheduledExecutorService()
                .scheduleAtFixedRate(qosSender, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Either future may be null if streaming never started. cancel(true) also interrupts a report
     * that is running.
     */
    protected void stopClientQos() {
        if (qosSenderFutureFirst != null) {
            qosSenderFutureFirst.cancel(true);
        }
        if (qosSenderFuturePeriodic != null) {
            qosSenderFuturePeriodic.cancel(true);
        }
    }

    @Override
    public String getWidgetType() {
        return "Subscriber";
    }
}
