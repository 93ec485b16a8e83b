package com.opentok.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.opentok.media.speex.SpeexNativeCodec;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidAudioRenderer extends AudioRenderer {

	private static class AudioSample {
		public short[] data;
		public int offset;
		public int length;
	}

	private SpeexNativeCodec codec;
	private LinkedBlockingQueue<AudioSample> sampleBuffer;
	private AudioTrack track;
	private boolean useJitterBuffer = true;
	private Future<?> renderTask;
	private ScheduledExecutorService renderThread;
	private int minSize;
	private static AtomicInteger renderThreadIdentifier = new AtomicInteger();
	
	private static ThreadFactory renderThreadFactory = new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "opentok-audio-render-" + renderThreadIdentifier.getAndIncrement());
		}
	};

	public AndroidAudioRenderer() {
		sampleBuffer = new LinkedBlockingQueue<AndroidAudioRenderer.AudioSample>();
		renderThread = Executors.newScheduledThreadPool(1, renderThreadFactory);
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		release();
	}

	@Override
	public void start() {
		sampleBuffer.clear();
		assert(track != null);
		assert(renderTask == null);
		
		if (track != null) {
			track.flush();
			track.play();
		}
		
		Runnable renderer;
		if (useJitterBuffer) {
			renderer = new PullRenderer();
		} else {
			renderer = new PushRenderer();
		}
		renderTask = renderThread.submit(renderer);
	}

	@Override
	public void stop() {
		if (renderTask != null) {
			renderTask.cancel(true);
			renderTask = null;
		}
		
		if (track != null) {
			track.stop();
		}
		
		if (codec != null) {
			codec.flush();
		}
	}

	@Override
	public void configureInputFormat(int rate, int numChannels, int bitsPerSample) {
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		if (2 == numChannels) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}

		int format = AudioFormat.ENCODING_PCM_16BIT;
		if (8 == bitsPerSample) {
			format = AudioFormat.ENCODING_PCM_8BIT;
		} else {
			assert(16 == bitsPerSample);
		} 

		minSize = AudioTrack.getMinBufferSize(rate, channelConfig,
				format);
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
				channelConfig, format, minSize, AudioTrack.MODE_STREAM);
	}

	private class PullRenderer implements Runnable {

		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()) {
				try {
					short[] sample = null;
					if (codec != null) {
						sample = codec.pollDecoder();
					}
					if (null != sample) {
						track.write(sample, 0, sample.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class PushRenderer implements Runnable {

		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()) {
				try {
					AudioSample sample = sampleBuffer.poll();
					if (null != sample) {
						track.write(sample.data, sample.offset, sample.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onFrameReceived(EncodedFrame encodedFrame) {
		if (useJitterBuffer) {
			if (null != codec) {
				codec.offerDecoder(encodedFrame);
			}
		} else {
			codec.offerDecoder(encodedFrame);

			short[] samples = codec.pollDecoder();
			AudioSample sample = new AudioSample();
			sample.data = samples;
			sample.offset = 0;
			sample.length = samples.length;
			sampleBuffer.offer(sample);
		}

		return true;
	}

	@Override
	public void setCodec(SpeexNativeCodec codec) {
		if (null != this.codec) {
			try {
				this.codec.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		codec.setDecoderMode(SpeexNativeCodec.Mode.PULL);
		this.codec = codec;
	}

	@Override
	public void release() {
		stop();
		if (null != codec) {
			try {
				codec.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				codec = null;
			}
		}

		track = null;
	}

	public boolean isUseJitterBuffer() {
		return useJitterBuffer;
	}

	public void setUseJitterBuffer(boolean useJitterBuffer) {
		this.useJitterBuffer = useJitterBuffer;
	}
}
