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

public class AndroidAudioRenderer extends AudioRenderer {

    private ScheduledExecutorService renderThread = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "opentok-audio-render");
        }
    });

    private Renderer renderer;
    private AudioTrack track;
    private int minSize;
    private ConcurrentLinkedQueue<AudioSample> sampleBuffer;
    private ScheduledFuture<?> renderTask;

    private static class AudioSample {
        public short[] data;
        public int offset;
        public int length;
    }

    public AndroidAudioRenderer() {
        sampleBuffer = new ConcurrentLinkedQueue<AudioSample>();
        renderer = new Renderer();
    }

    public void start() {
        sampleBuffer.clear();
        renderTask = this.renderThread.scheduleWithFixedDelay(this.renderer, 1, 1, TimeUnit.MICROSECONDS);
    }

    public void stop() {
        if (null != this.renderTask) {
            this.renderTask.cancel(true);
        }
    }

    @Override
    public void configureInputFormat(int sampleRate, int channels, int bitsPerSample) {
        //Note how channel count and bit sample are converted into Android-style enums
        int channelFormat = (2 == channels ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
        int encodedWidth = 2;
        if (8 == bitsPerSample) {
            encodedWidth = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            assert (16 == bitsPerSample);
        }
        minSize = AudioTrack.getMinBufferSize(sampleRate, channelFormat, encodedWidth);
        track = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelFormat, encodedWidth, minSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void offer(short[] data, int offset, int length) {
        if ((null == this.renderTask) || this.renderTask.isDone()) {
            return;
        }
        AudioSample sample = new AudioSample();
        sample.data = data;
        sample.offset = offset;
        sample.length = length;
        this.sampleBuffer.offer(sample);
    }

    private class Renderer implements Runnable {
        @Override
        public void run() {
            try {
                AudioSample sample = sampleBuffer.poll();
                if (sample != null) {
                    track.write(sample.data, sample.offset, sample.length);
                    if (track.getState() != 3) track.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
