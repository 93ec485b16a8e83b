/*
 * Stand-ins for the phone's devices, for running the SDK under Robolectric; tests and the
 * example install them through Robolectric's shadows.
 * - Microphone: what AudioRecord records, a sine tone, given to Robolectric's ShadowAudioRecord
 *   (ShadowAudioRecord.setSource).
 * - Speaker: AudioTrack's shadow (@Config(shadows = Devices.Speaker.class)). It keeps the
 *   16-bit samples written to it for reading back (and the frequency of the tone in them),
 *   and a blocking write takes as long as a device takes to play the samples.
 */
package com.opentok.stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class Devices {

    /** A microphone hearing a sine tone. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final double radiansPerSample;
        private long sample;

        public Microphone(double frequency, int sampleRate) {
            radiansPerSample = 2 * Math.PI * frequency / sampleRate;
        }

        /** AudioRecord.read(ByteBuffer, int): 16-bit samples in the machine's byte order. */
        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            buffer.order(ByteOrder.nativeOrder());
            for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                buffer.putShort(i, (short) (8000 * Math.sin(radiansPerSample * sample++)));
            }
            return sizeInBytes;
        }
    }

    /** A speaker behind AudioTrack. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /** The samples written to any AudioTrack, in the order they were written. */
        public static final BlockingQueue<short[]> played = new LinkedBlockingQueue<short[]>();

        @RealObject
        private AudioTrack track;

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                int format, boolean isBlocking) {
            played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            if (isBlocking) {
                try {
                    Thread.sleep(1000L * sizeInShorts / track.getChannelCount() / track.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return sizeInShorts;
        }

        /**
         * The frequency of the tone played, from the zero crossings in the writes that are
         * loud (above a tenth of the microphone's amplitude).
         */
        public static double playedFrequency(int sampleRate) {
            long crossings = 0;
            long samples = 0;
            for (short[] block : played) {
                long energy = 0;
                for (short s : block) {
                    energy += s * s;
                }
                if (energy > 800L * 800 * block.length) {
                    for (int i = 1; i < block.length; i++) {
                        crossings += (block[i - 1] < 0) != (block[i] < 0) ? 1 : 0;
                    }
                    samples += block.length - 1;
                }
            }
            return samples == 0 ? 0 : crossings * (double) sampleRate / 2 / samples;
        }
    }
}
