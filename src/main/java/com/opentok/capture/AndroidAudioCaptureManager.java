/*
 * Records 16 kHz mono 16-bit PCM from the microphone, encodes it and hands each encoded frame to a
 * listener while updating publisher statistics. The constructor opens the recorder and attaches
 * echo cancelling and noise suppression where the platform offers them. start enables those
 * effects, begins recording and schedules one high-priority worker every 20 ms. Each tick takes a
 * 640-byte buffer from a recycle queue, fills it from the recorder or with zeros when silenced,
 * passes it through the codec and requeues it. stop halts recording and the worker, and release
 * also frees the recorder, so start must not follow release.
 */
package com.opentok.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.opentok.media.Codec;
import com.opentok.media.EncodedFrameListener;
import com.opentok.stat.PublisherStatistics;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for recording and encoding operations for Android
 */
public
class AndroidAudioCaptureManager {
    private static Logger logger = LoggerFactory.getLogger("opentok-audio-capture");

    private AudioRecord audioCapture;
    private Codec<ByteBuffer, byte[], ?, ?> audioCodec;
    private ScheduledExecutorService audioExecutor;
    private CombinedCaptureEncoderWorker combinedWorker;
    private EncodedFrameListener frameListener;

    /**
     * Sample buffers handed back by the worker after each tick and reused by getSampleBuffer, so
     * steady capture circulates the same buffer instead of allocating one per tick.
     */
    private ConcurrentLinkedQueue<ByteBuffer> recycledSampleQueue;
    private PublisherStatistics networkPublisher;
    private LinkedList<AudioEffect> effectChain;

    private boolean silent = false;

    public AndroidAudioCaptureManager(Codec<ByteBuffer,
            byte[],
            ?,
            ?> codec) {
        recycledSampleQueue = new ConcurrentLinkedQueue<ByteBuffer>();
        int minBufSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // TODO move the parameters to encoder
        audioCapture = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufSize);

        effectChain = new LinkedList<AudioEffect>();
        // Effects bind to the recorder's audio session id, so the recorder must exist first; below
        // API level 16 the chain stays empty.
        if (Build.VERSION.SDK_INT >= 16) {
            // Add advanced audio effects when available
            if (AcousticEchoCanceler.isAvailable()) {
                effectChain.add(AcousticEchoCanceler.create(audioCapture.getAudioSessionId()));
            }

            if (NoiseSuppressor.isAvailable()) {
                effectChain.add(NoiseSuppressor.create(audioCapture.getAudioSessionId()));
            }
        }

        audioCodec = codec;
    }

    public void setSilence(boolean shh) {
        silent = shh;
    }

    /**
     * Deallocate resources
     */
    public void release() {
        stop();

        if (null != audioCapture) {
            audioCapture.release();
            audioCapture = null;
        }

        audioExecutor = null;
    }

    /**
     * Stop sending
     */
    public void stop() {
        if (null != audioCapture
                && AudioRecord.RECORDSTATE_RECORDING == audioCapture.getRecordingState()) {
            audioCapture.stop();
        }
        if (null != audioExecutor) {
            audioExecutor.shutdownNow();
        }
    }

    /**
     * Start sending
     */
    public void start() {
        for (AudioEffect fx : effectChain) {
            logger.info(String.format("enabling audio effect %s", fx.getDescriptor().name));
            fx.setEnabled(true);
        }

        // A new executor is built after stop, since shutdownNow leaves the old one permanently
        // shut down.
        if (null == audioExecutor || audioExecutor.isShutdown()) {
            audioExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "opentok-audio-capture");
                    t.setPriority(Thread.MAX_PRIORITY);
                    return t;
                }
            });
        }

        // Recording starts before scheduling so the first read, 10 ms later, finds an active
        // recorder; 640 bytes is exactly one 20 ms tick of audio (16000 samples/s × 2 bytes × 0.02
        // s).
        audioCapture.startRecording();
        combinedWorker = new CombinedCaptureEncoderWorker();
        audioExecutor
                .scheduleAtFixedRate(combinedWorker, 10, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * Reuses a queued buffer if present, otherwise allocates a direct buffer of one 640-byte
     * frame.
     */
    private ByteBuffer getSampleBuffer() {
        ByteBuffer buf = recycledSampleQueue.poll();
        if (null == buf) {
            buf = ByteBuffer.allocateDirect(640);
        }
        return buf;
    }

    /**
     * Combines the recording and encoding tasks.
     */
    private class CombinedCaptureEncoderWorker implements Runnable {
        public CombinedCaptureEncoderWorker() {
        }

        public void run() {
            // Exceptions are printed and swallowed here because one escaping run would stop
            // scheduleAtFixedRate from running any later tick.
            try {
                long start = System.currentTimeMillis();
                int bytesRead = 0;

                ByteBuffer sampleBuf = getSampleBuffer();

                // When silent, bytesRead stays 0 and the 20 ms sleep stands in for a blocking
                // read, keeping the frame pacing similar.
                if (!silent) {
                    bytesRead = audioCapture.read(sampleBuf, 640);
                } else {
                    sampleBuf.put(new byte[640]);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                        logger.warn("audio track interrupted!");
                        ie.printStackTrace();
                    }
                }

                if (640 != bytesRead && !silent) {
                    logger.warn("incomplete read from audio recorder");
                }
                // One frame in, one frame out; networkPublisher and frameListener are used without
                // null checks, so both setters must be called before start or every tick ends in
                // the catch below.
                audioCodec.offerEncoder(sampleBuf);
                byte[] encodedAudioBuf = audioCodec.pollEncoder();

                networkPublisher.didOutAudioBitsPerSecond(encodedAudioBuf.length);
                frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(
                        encodedAudioBuf, 0, encodedAudioBuf.length));

                // The encoded array returns to the codec only after the listener returns, and the
                // sample buffer is cleared so the next tick writes from position 0.
                audioCodec.recycleEncoderOutput(encodedAudioBuf);
                sampleBuf.clear();
                recycledSampleQueue.offer(sampleBuf);

                long stop = System.currentTimeMillis();
                // Spans the whole tick in milliseconds, including the 20 ms sleep when silent.
                networkPublisher.addAudioTraversalTime(stop - start);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEncodedFrameListener(EncodedFrameListener listener) {
        this.frameListener = listener;
    }

    public void setPublisherStatistics(PublisherStatistics stats) {
        networkPublisher = stats;
    }
}
