package com.opentok.impl;

import android.util.Log;
import android.view.SurfaceView;

import com.opentok.Stream;
import com.opentok.Subscriber;
import com.opentok.clientevents.ClientLogger;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.codec.AvcDepacketizer;
import com.opentok.rtp.codec.SpeexDepacketizer;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberImpl
		extends Subscriber
		implements  RtspClientDriver.Listener, ClientLogger.Reportable {
	
	protected static Logger logger = LoggerFactory.getLogger("opentok-subscriber");
	private long startTime;
	private QosSender qosSender;
	private ScheduledFuture<?> qosSenderFutureFirst;
	private ScheduledFuture<?> qosSenderFuturePeriodic;
	
	public SubscriberImpl(SurfaceView subscriberView, SessionImpl session, Stream stream) {
		
		super(subscriberView, stream);
		this.session = session;
		RtspClientDriver rtspClientDriver = new RtspClientDriver();
		rtspClientDriver.setMode(RtspClientDriver.Mode.Subscriber);
		rtspClientDriver.setHost(session.getSessionInfo().mediaServerHostname);
		rtspClientDriver.setPort(1935);
		rtspClientDriver.setStreamId(stream.getStreamId());
		rtspClientDriver.setSession(session);
		rtspClientDriver.setDriverListener(this);
		
		this.rtspClientDriver = rtspClientDriver;
	}
	
	@Override
	public void disconnect() {
		
		stopClientQos();
		session.subscriberWillClose(this);
		rtspClientDriver.close();
		rtspClientDriver.setDriverListener(null);
		
		session = null;
		rtspClientDriver = null;
	}
	
	@Override
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public SessionImpl getSessionImpl() {
		return this.session;
	}
	
	public RtspClientDriver getRtspClientDriver() {
		return rtspClientDriver;
	}
	
	@Override
	public long getUptimeMillis() {
		long now = System.currentTimeMillis();
		return now - startTime;
	}
	
	@Override
	public void onDriverStreamingStarted() {
		startTime = System.currentTimeMillis();
		startClientQos();
	}

	@Override
	public void onDriverFailedTrackResolution() {
		if (listener != null) {
			listener.onSubscriberDidFail(this);
		}
	}
	
	protected void startClientQos() {
	    if (qosSender == null) {
	        qosSender = new QosSender();
	    }
	    qosSenderFutureFirst = Workers.getScheduledExecutorService().schedule(qosSender, 
	            10, TimeUnit.SECONDS);
	    qosSenderFuturePeriodic = Workers.getScheduledExecutorService() .scheduleAtFixedRate(qosSender,
	                30,
	                30,
	                TimeUnit.SECONDS);
	}
	
	protected void stopClientQos() {
	    if (qosSenderFutureFirst != null) {
	        qosSenderFutureFirst.cancel(true);
	    }
	    if (qosSenderFuturePeriodic != null) {
	        qosSenderFuturePeriodic.cancel(true);
	    }
	}
	
	private class QosSender implements Runnable {
	    
	    @Override
	    public void run() {
	        Map<String,String> report = ClientLogger.generateQoSReport(SubscriberImpl.this, "Subscriber");
	        Log.v(logger.getName(), String.format("subscriber qos report: %s", report));
	        ClientLogger.sendQoS(report);
	    }
	    
	}

    @Override
    public String getStreamId() {
        return stream.getStreamId();
    }

    @Override
    public String getHostname() {
        return rtspClientDriver.getHost();
    }

	@Override
	public RtpConsumer onDriverNeedsRtpConsumerForCodec(String codecName) {

		if (codecName.equals("H264")) {

			AvcDepacketizer avcDepacketizer = new AvcDepacketizer();
			avcDepacketizer.getAvcDecoder().setTargetSurface(subscriberView);
			return avcDepacketizer;
		} else if (codecName.equals("SPEEX")) {
			SpeexDepacketizer speexDepacketizer = new SpeexDepacketizer();
			return speexDepacketizer;
		} else {
			return null;
		}
	}

    @Override
    public void onDriverFailed() {
        if (listener != null) {
            listener.onSubscriberDidFail(this);
        }
        disconnect();
    }
}
