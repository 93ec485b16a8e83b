package com.opentok.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidAudioRenderer extends AudioRenderer {
    private ScheduledExecutorService renderThread;
    private AudioTrack track;
    private int minSize;
    private ScheduledFuture<?> renderTask;

    private ConcurrentLinkedQueue<AudioSample> sampleBuffer;
    private Renderer renderer;

    private static AtomicInteger renderThreadIdentifier = new AtomicInteger();
    private static ThreadFactory renderThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, new StringBuilder("opentok-audio-render-")
            .append(renderThreadIdentifier.getAndIncrement()).toString());
        }
    };

    public AndroidAudioRenderer() {
        this.renderThread = Executors.newScheduledThreadPool(1, renderThreadFactory);
        this.sampleBuffer = new ConcurrentLinkedQueue<AndroidAudioRenderer.AudioSample>();
        this.renderer = new Renderer();
    }

    private static class AudioSample {
        public short[] data;
        public int offset;
        public int length;
    }

    private class Renderer implements Runnable {
        @Override
        public void run() {
            try {
                AudioSample sample = sampleBuffer.poll();
                if (sample != null) {
                    track.write(sample.data, sample.offset, sample.length);
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        this.renderThread.shutdownNow();
    }

    public void start() {
        sampleBuffer.clear();
        renderTask = renderThread.scheduleWithFixedDelay(renderer, 1L, 1L, TimeUnit.MICROSECONDS);
    }

    public void stop() {
        if (renderTask != null) {
            renderTask.cancel(true);
        }
    }

    @Override
    public void configureInputFormat(int sampleRate, int channels, int bitsPerSample) {
        int channelFormat = AudioFormat.CHANNEL_OUT_MONO;
        if (channels == 2) channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
        int encodedWidth = AudioFormat.ENCODING_PCM_16BIT;
        if (bitsPerSample == 8)
            encodedWidth = AudioFormat.ENCODING_PCM_8BIT;
        else
            assert(bitsPerSample == 16);
        minSize = AudioTrack.getMinBufferSize(sampleRate, channelFormat, encodedWidth);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelFormat,
                encodedWidth, minSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void offer(short[] samples, int offsetInShorts, int sizeInShorts) {
        if (renderTask == null || renderTask.isDone()) return;
        AudioSample sample = new AudioSample();
        sample.data = samples;
        sample.offset = offsetInShorts;
        sample.length = sizeInShorts;
        sampleBuffer.offer(sample);
    }
}
