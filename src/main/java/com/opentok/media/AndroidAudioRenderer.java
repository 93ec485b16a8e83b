/*
 * Plays PCM audio through an AudioTrack, fed by a single-thread executor that runs one render loop
 * at a time. configureInputFormat builds the track and must run before start. start submits either
 * a pull loop, which drains the codec's decoder, or a push loop, which drains sampleBuffer;
 * onFrameReceived and offer fill that queue from the caller's thread. stop cancels the loop and
 * waits for it to end before it stops the track and flushes the codec, and release also closes
 * both.
 */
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

/**
 * An AudioRenderer that plays Speex-decoded audio through an AudioTrack.
 * 
 * With the jitter buffer enabled, a render thread continuously pulls decoded
 * samples from the codec and writes them to the track. Otherwise, frames are
 * decoded as they arrive and queued for the render thread to write.
 * Without a codec, the render thread writes the samples that are offered.
 */
public class AndroidAudioRenderer extends AudioRenderer {
	/**
	 * Queue entry for a slice of a short array; offer stores the caller's array reference as is.
	 */
	private static class AudioSample {
		short[] data;
		int offset;
		int length;
	}
	
	private AudioTrack track;
	private ScheduledExecutorService renderThread;
	private Future<?> renderTask;
	private SpeexNativeCodec codec;
	/**
	 * Read by start when it picks the loop, and by onFrameReceived for each frame.
	 */
	private boolean useJitterBuffer = true;
	/**
	 * Size in bytes from AudioTrack.getMinBufferSize, used as the track's buffer size.
	 */
	private int minSize;
	private LinkedBlockingQueue<AudioSample> sampleBuffer = new LinkedBlockingQueue<AudioSample>();
	/**
	 * Static, so render threads across instances get distinct name suffixes 0, 1, 2 and so on.
	 */
	private static AtomicInteger renderThreadIdentifier = new AtomicInteger();
	private static ThreadFactory renderThreadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "opentok-audio-render-"+renderThreadIdentifier.getAndIncrement());
		}
	};
	
	public AndroidAudioRenderer() {
		// One thread runs queued tasks in order, which stop relies on.
		renderThread = Executors.newScheduledThreadPool(1, renderThreadFactory);
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		release();
		this.renderThread.shutdownNow();
	}
	
	@Override
	public void start() {
		// Drops samples queued before an earlier stop.
		sampleBuffer.clear();
		assert track != null;
		assert renderTask == null;
		if (track != null) {
			track.flush();
			track.play();
		}
		Runnable renderer;
		// The pull loop needs both the jitter buffer and a codec; with no codec, only samples
		// passed to offer are played.
		if(useJitterBuffer && null != codec) {
			renderer = new PullRenderer();
		} else {
			renderer = new PushRenderer();
		}
		renderTask = renderThread.submit(renderer);
	}
	
	@Override
	public void stop() {
		if(null != renderTask) {
			// cancel(true) interrupts the render thread, which ends the loop's isInterrupted
			// check.
			renderTask.cancel(true);
			renderTask = null;
			try {
				// the render thread runs one task at a time: this returns once the cancelled one has ended
				renderThread.submit(new Runnable() { public void run() {} }).get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(null != track) {
			track.stop();
		}
		// Runs only after the loop has ended, so no poll overlaps the flush.
		if(null != codec) {
			codec.flush();
		}
	}
	
	@Override
	public void release() {
		stop();
		if(null != codec) {
			try {
				codec.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Cleared even if close throws.
				codec = null;
			}
		}
		if(null != track) {
			track.release();
		}
		track = null;
	}
	
	/*
	 * Configure the format of the incoming audio stream.
	 */
	@Override
	public void configureInputFormat(int sampleRate, int channels, int bitsPerSample) {
		//Note how channel count and bit sample are converted into Android-style enums
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		// Any channel count other than 2 plays as mono.
		if(channels == 2) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		// Any width other than 8 uses 16-bit PCM; the assert is checked only when assertions are
		// enabled.
		if(bitsPerSample == 8) {
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		} else {
			assert bitsPerSample == 16;
		}
		this.minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		if(null != track) {
			track.release();
		}
		track = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate, channelConfig, encoding,
				minSize, AudioTrack.MODE_STREAM);
	}
	

	private class PullRenderer implements Runnable {
		@Override
		public void run() {
			// Exceptions are printed and the loop goes on, so only interruption ends it; a null
			// poll result is retried at once.
			while(!Thread.currentThread().isInterrupted()) {
				try {
					short[] sample = null;
					if(codec != null) {
						sample = codec.pollDecoder();
					}
					if(null != sample) {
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
					// poll does not block, so an empty queue makes the loop spin.
					AudioSample sample = sampleBuffer.poll();
					if(null != sample) {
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
		if(null == codec) {
			return false;
		}
		// In jitter mode the frame only goes to the codec, and the pull loop decodes and plays it.
		if(useJitterBuffer) {
			codec.offerDecoder(encodedFrame);
		} else {
			// Otherwise the frame is decoded here, on the caller's thread, and queued for the push
			// loop.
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
	public void offer(short[] data, int offset, int length) {
		// Samples are dropped while no loop runs, as before start or after stop.
		if ((null == renderTask) || renderTask.isDone()) {
			return;
		}
		AudioSample sample = new AudioSample();
		sample.data = data;
		sample.offset = offset;
		sample.length = length;
		sampleBuffer.offer(sample);
	}

	@Override
	public void setCodec(SpeexNativeCodec codec) {
		// Any earlier codec is closed before the new one replaces it.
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
	
	public boolean isUseJitterBuffer() {
		return useJitterBuffer;
	}

	public void setUseJitterBuffer(boolean useJitterBuffer) {
		this.useJitterBuffer = useJitterBuffer;
	}
}
