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

public class SubscriberImpl extends Subscriber implements RtspClientDriver.Listener, ClientLogger.Reportable{

	private ScheduledFuture<?> qosSenderFutureFirst;
	private ScheduledFuture<?> qosSenderFuturePeriodic;
	private QosSender qosSender;
	private long startTime;

	private class QosSender implements Runnable {
		@Override
		public void run() {
			Map<String,String> report = ClientLogger.generateQoSReport(SubscriberImpl.this,"Subscriber");
			Log.v("opentok-subscriber", String.format("subscriber qos report: %s",report));
			ClientLogger.sendQoS(report);
		}
	};


	public SubscriberImpl(SurfaceView subscriberView, SessionImpl session, Stream stream) {
		super(subscriberView,stream);
		RtspClientDriver rtspClientDriver = new RtspClientDriver();

		// initialize the RTSP client
		rtspClientDriver.setMode(RtspClientDriver.Mode.Subscriber);
		rtspClientDriver.setHost(session.getSessionInfo().mediaServerHostname);
		rtspClientDriver.setPort(1935);
		rtspClientDriver.setSession(session);
		rtspClientDriver.setStreamId(stream.getStreamId());
		rtspClientDriver.setDriverListener(this);

		this.rtspClientDriver = rtspClientDriver;
		this.session = session;
	}

	@Override
	public void close(){
		stopClientQos();
		session.subscriberWillClose(this);
		this.rtspClientDriver.close();
	}

	@Override
	public String getInstanceId() {
		return this.instanceId;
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

	protected void startClientQos() {
		if (qosSender==null) {
			qosSender = new QosSender();
		}
		// first shot
		qosSenderFutureFirst = Workers.getScheduledExecutorService().schedule(qosSender, 10, TimeUnit.SECONDS);
		// periodic shots (30 seconds)
		qosSenderFuturePeriodic = Workers.getScheduledExecutorService()
				.scheduleAtFixedRate(qosSender,
						30,
						30,
						TimeUnit.SECONDS);
	}

	protected void stopClientQos() {
		if (qosSenderFutureFirst!=null) {
			qosSenderFutureFirst.cancel(true);
		}
		if (qosSenderFuturePeriodic!=null) {
			qosSenderFuturePeriodic.cancel(true);
		}
	}

	@Override
	public void onDriverFailedTrackResolution() {
		// the driver couldn't determine the properties of the publisher's tracks
		if (listener!=null) {
			listener.onSubscriberDidFail();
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
		if(codecName.equals("H264")) {
			AvcDepacketizer avcDepacketizer = new AvcDepacketizer();
			avcDepacketizer.getAvcDecoder().setTargetSurface(this.subscriberView);
			return avcDepacketizer;
		} else if(codecName.equals("SPEEX")) {
			SpeexDepacketizer speexDepacketizer = new SpeexDepacketizer();
			return speexDepacketizer;
		}
		return null;
	}
}
