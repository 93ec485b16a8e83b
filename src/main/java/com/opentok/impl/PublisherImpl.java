/*
 * Publishes in stages. publish opens the camera, builds the video encoder and both packetizers,
 * and starts the preview. The RTSP driver is built only when the encoder first reports its SPS and
 * PPS, because the video track's SDP embeds them. When the driver reports streaming, audio capture
 * starts, the stream is created on the session's Rumor client and QoS reports begin. destroy
 * undoes all of this and detaches from the session, and because it clears session, later calls
 * return at once.
 */
package com.opentok.impl;

import android.content.Context;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.opentok.android.OpentokException;
import com.opentok.android.Publisher;
import com.opentok.capture.AndroidAudioCaptureManager;
import com.opentok.client.FeatureCheck;
import com.opentok.clientevents.ClientLogger;
import com.opentok.media.AndroidPipelineConfigurator;
import com.opentok.media.avc.AndroidAvcEncoder;
import com.opentok.media.avc.AvcStreamParser;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.codec.AvcPacketizer;
import com.opentok.rtp.codec.SpeexPacketizer;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;
import com.opentok.sdp.SDPFactory;
import com.opentok.sdp.SDPParseException;
import com.opentok.stat.PublisherStatistics;
import com.opentok.view.UnderlayView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the camera and the microphone: camera preview frames go through the configuration
 * that AndroidPipelineConfigurator finds into AndroidAvcEncoder and AvcPacketizer, microphone
 * samples through AndroidAudioCaptureManager and Speex into SpeexPacketizer; both tracks are
 * announced and recorded over RTSP on the session's media server, and the stream is created
 * on Rumor once the media server records it.
 */
public class PublisherImpl extends Publisher implements RtspClientDriver.Listener, ClientLogger.Reportable,
		Camera.PreviewCallback, AvcStreamParser.ParameterSetsListener {
	protected static Logger logger = LoggerFactory.getLogger("opentok-publisher");

	/**
	 * Every track description is built from this header plus one m= section.
	 */
	private static final String SDP_HEADER = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=opentok\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n";

	private RelativeLayout view;
	private SurfaceView previewView;
	private UnderlayView underlayView;
	private Camera camera;
	private AndroidPipelineConfigurator.Config config;
	/**
	 * Index of the camera to open; swapCamera cycles through it and setCameraId checks its range.
	 */
	private int cameraId = 0;
	private boolean publishAudio = true;
	private boolean publishVideo = true;
	private String streamId;
	/**
	 * Set once createStream has been sent; destroy asks Rumor to destroy the stream only when this
	 * is true.
	 */
	private boolean streamCreated;
	private long startTime;
	private PublisherStatistics statistics = new PublisherStatistics();
	private AndroidAvcEncoder videoEncoder;
	private AvcPacketizer avcPacketizer;
	private AndroidAudioCaptureManager audioCapture;
	private SpeexPacketizer speexPacketizer;
	/**
	 * Non-null exactly while placeholder frames are scheduled.
	 */
	private ScheduledFuture<?> placeholderFuture;
	private ScheduledFuture<?> qosSenderFuture;

	public PublisherImpl(Context context) {
		super();
		view = new RelativeLayout(context);
		previewView = new SurfaceView(context);
		view.addView(previewView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Hidden until video is turned off.
		underlayView = new UnderlayView(context, view);
		underlayView.setVisibility(View.GONE);
		view.addView(underlayView);
	}

	public void setSession(SessionImpl session) {
		this.session = session;
	}

	/**
	 * Opens the camera and the microphone and starts the encoders; the RTSP announce follows
	 * once the video encoder has given its parameter sets.
	 */
	public void publish() {
		// A new random id for each publish, used for the RTSP stream and for the Rumor stream.
		streamId = UUID.randomUUID().toString();
		try {
			camera = Camera.open(cameraId);
			config = AndroidPipelineConfigurator.detectWorkableConfiguration(camera);
			videoEncoder = new AndroidAvcEncoder(config);
		} catch (RuntimeException | IOException e) {
			logger.warn("cannot open the camera or its encoder", e);
			closeCamera();
			delegate.onPublisherException(new OpentokException(OpentokException.Domain.PublisherErrorDomain,
					OpentokException.ErrorCode.CameraOpenAccess));
			return;
		}
		avcPacketizer = new AvcPacketizer();
		avcPacketizer.setNetworkPublisher(statistics);
		videoEncoder.setNetworkPublisher(statistics);
		videoEncoder.setFrameListener(avcPacketizer);
		videoEncoder.setParameterSetsListener(this);
		// The encoder's parameter-set callback later arrives at avcParametersSetsEstablished,
		// which starts the RTSP connection.
		videoEncoder.start();

		speexPacketizer = new SpeexPacketizer(statistics);
		audioCapture = new AndroidAudioCaptureManager(new SpeexNativeCodec());
		audioCapture.setPublisherStatistics(statistics);
		audioCapture.setEncodedFrameListener(speexPacketizer);
		// Audio capture is built here but started only in onDriverStreamingStarted; silence
		// reflects the current publishAudio.
		audioCapture.setSilence(!publishAudio);
		startPreview();
		// Applies the current publishVideo, so a publisher with video turned off before publish
		// starts with placeholder frames.
		updatePlaceholder();
	}

	/** Previews at the encoder's size and in the camera format of the pipeline's configuration. */
	private void startPreview() {
		Camera.Parameters parameters = camera.getParameters();
		// 320x240 matches the resolution recorded in the statistics.
		parameters.setPreviewSize(320, 240);
		statistics.setVideoResolution(320, 240);
		parameters.setPreviewFormat(config.cameraFormat);
		camera.setParameters(parameters);
		// Routes every preview frame to onPreviewFrame.
		camera.setPreviewCallback(this);
		try {
			camera.setPreviewDisplay(previewView.getHolder());
		} catch (IOException e) {
			// A missing preview display is only logged; the preview still starts.
			logger.warn("no preview display", e);
		}
		camera.startPreview();
	}

	private void closeCamera() {
		if (null != camera) {
			// The callback is cleared before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while video is off or before the encoder exists.
		if (publishVideo && null != videoEncoder) {
			videoEncoder.offerEncoder(data);
		}
	}

	/** With video off, UnderlayView's placeholder frames are sent instead of the camera's. */
	private void updatePlaceholder() {
		underlayView.setVisibility(publishVideo ? View.GONE : View.VISIBLE);
		// Placeholder frames are scheduled only when video is off, none are running yet, the
		// encoder exists and the feature check allows it. The period is 1000 / 15 = 66 ms in
		// integer division, about 15 frames per second. Turning video back on cancels the task and
		// clears the field so it can be scheduled again.
		if (!publishVideo && null == placeholderFuture && null != videoEncoder
				&& FeatureCheck.allowPlaceholderTracks()) {
			final byte[] placeholder = underlayView.getPlaceholderFrame();
			placeholderFuture = Workers.getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					videoEncoder.offerEncoder(placeholder);
				}
			}, 0, 1000 / 15, TimeUnit.MILLISECONDS);
		} else if (publishVideo && null != placeholderFuture) {
			placeholderFuture.cancel(false);
			placeholderFuture = null;
		}
	}

	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		// Only the first report builds a driver; later parameter-set reports are ignored.
		if (null != rtspClientDriver) {
			return;
		}
		RtspClientDriver driver = new RtspClientDriver();
		driver.setMode(RtspClientDriver.Mode.Publisher);
		driver.setHost(session.getMediaHostname());
		driver.setPort(1935);
		driver.setSession(session);
		driver.setPublisher(this);
		driver.setStream(new StreamImpl(streamId, name));
		driver.setDriverListener(this);
		try {
			driver.setSessionDescription(SDPFactory.parseSessionDescription(SDP_HEADER));
			driver.addTrack(speexPacketizer, SDPFactory.parseSessionDescription(SDP_HEADER
					+ "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 SPEEX/16000\r\n"));
			driver.addTrack(avcPacketizer, SDPFactory.parseSessionDescription(SDP_HEADER
					+ "m=video 0 RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\n"
					+ "a=fmtp:97 packetization-mode=1;sprop-parameter-sets="
					+ Base64.encodeToString(sps, Base64.NO_WRAP) + ","
					+ Base64.encodeToString(pps, Base64.NO_WRAP) + "\r\n"));
			// Assigned before connect, so a second parameter-set report arriving during connect
			// finds it set and returns.
			rtspClientDriver = driver;
			driver.connect();
		} catch (SDPParseException | IOException e) {
			logger.warn("publisher connect failed", e);
			// onDriverFailed reports FailedToConnect to the delegate and then destroys the
			// publisher.
			onDriverFailed();
		}
	}

	@Override
	public void onDriverStreamingStarted() {
		// Uptime is measured from this point.
		startTime = System.currentTimeMillis();
		audioCapture.start();
		Map<String, Object> stream = new HashMap<String, Object>();
		stream.put("fullName", null != name ? name : "");
		stream.put("hasAudio", true);
		stream.put("hasVideo", true);
		// The stream is created on Rumor only after the media server is receiving it.
		session.getOpentokRumorClient().createStream(session.getConnectionId(), session.getSessionId(), streamId, stream);
		streamCreated = true;
		ClientLogger.sendClientEvent(ClientLogger.generateComponentLoadedReport(this));
		// The first QoS report goes out after 10 seconds, then one every 30 seconds.
		qosSenderFuture = Workers.getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				ClientLogger.sendQoS(ClientLogger.generateQosReport(PublisherImpl.this));
			}
		}, 10, 30, TimeUnit.SECONDS);
		delegate.onPublisherStreamingStarted();
	}

	@Override
	public RtpConsumer onDriverNeedsRtpConsumerForCodec(String codecName) {
		// Returning null means the publisher consumes no incoming RTP.
		return null;
	}

	@Override
	public void onDriverFailedTrackResolution() {
	}

	@Override
	public void onDriverFailed() {
		delegate.onPublisherException(new OpentokException(OpentokException.Domain.PublisherErrorDomain,
				OpentokException.ErrorCode.FailedToConnect));
		destroy();
	}

	@Override
	public synchronized void destroy() {
		// session is cleared at the end, so repeat or concurrent calls after the first return
		// here.
		if (null == session) {
			return;
		}
		// The stream is destroyed on Rumor only if it was created and a Rumor client is still
		// present.
		if (streamCreated && null != session.getOpentokRumorClient()) {
			session.getOpentokRumorClient().destroyStream(session.getConnectionId(), session.getSessionId(), streamId);
			ClientLogger.sendClientEvent(ClientLogger.generateComponentUnloadedReport(this));
		}
		if (null != qosSenderFuture) {
			// cancel(true) may interrupt a QoS send in progress; the placeholder task is cancelled
			// with false so a frame being offered can finish.
			qosSenderFuture.cancel(true);
		}
		if (null != placeholderFuture) {
			placeholderFuture.cancel(false);
		}
		closeCamera();
		if (null != audioCapture) {
			audioCapture.release();
		}
		if (null != rtspClientDriver) {
			// The listener is cleared before close so that any callback from close does not reach
			// this publisher.
			rtspClientDriver.setDriverListener(null);
			rtspClientDriver.close();
		}
		if (null != videoEncoder) {
			videoEncoder.close();
		}
		// The session is notified before it is cleared, and the delegate is told last.
		session.publisherWillClose(this);
		session = null;
		delegate.onPublisherStreamingStopped();
	}

	@Override
	public void swapCamera() {
		// The index wraps around: with two cameras, id 1 becomes (1 + 1) % 2 = 0.
		setCameraId((cameraId + 1) % Camera.getNumberOfCameras());
	}

	@Override
	public boolean setCameraId(int id) {
		// An out-of-range id changes nothing and returns false.
		if (id < 0 || id >= Camera.getNumberOfCameras()) {
			return false;
		}
		cameraId = id;
		// The camera is reopened only if one is open now; otherwise the id is used by the next
		// publish.
		if (null != camera) {
			closeCamera();
			try {
				camera = Camera.open(id);
				startPreview();
			} catch (RuntimeException e) {
				logger.warn("cannot open camera " + id, e);
				return false;
			}
		}
		delegate.onPublisherChangedCamera(id);
		return true;
	}

	@Override
	public int getCameraId() {
		return cameraId;
	}

	@Override
	public boolean getPublishVideo() {
		return publishVideo;
	}

	@Override
	public boolean getPublishAudio() {
		return publishAudio;
	}

	@Override
	public void setPublishVideo(boolean publishVideo) {
		this.publishVideo = publishVideo;
		// Starts or stops placeholder frames to match the new setting.
		updatePlaceholder();
	}

	@Override
	public void setPublishAudio(boolean publishAudio) {
		this.publishAudio = publishAudio;
		// Audio capture exists only after publish; before that, publish applies the flag when it
		// creates the capture.
		if (null != audioCapture) {
			audioCapture.setSilence(!publishAudio);
		}
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public View getView() {
		return view;
	}

	public PublisherStatistics getStatistics() {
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
	public String getMediaHostname() {
		return session.getMediaHostname();
	}

	@Override
	public long getUptimeMillis() {
		// Milliseconds since onDriverStreamingStarted set startTime.
		return System.currentTimeMillis() - startTime;
	}

	@Override
	public String getWidgetType() {
		return "Publisher";
	}
}
