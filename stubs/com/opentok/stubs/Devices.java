/*
 * Stand-ins for the phone's devices, for running the SDK under Robolectric; tests and the
 * example install them through Robolectric's shadows (@Config(shadows = {...})).
 * - Microphone: what AudioRecord records, a sine tone, given to Robolectric's ShadowAudioRecord
 *   (ShadowAudioRecord.setSource).
 * - Speaker: AudioTrack's shadow (@Config(shadows = Devices.Speaker.class)). It keeps the
 *   16-bit samples written to it for reading back (and the frequency of the tone in them),
 *   and a blocking write takes as long as a device takes to play the samples.
 * - VideoCamera (android.hardware.Camera): a camera with the preview formats NV21 and YV12 that,
 *   while its preview runs, hands 15 frames a second to the preview callback: a grey picture whose
 *   top left and bottom right quarters are bright (luma 200) and the others dark (luma 40).
 * - AvcCodecList, AvcCodec (android.media.MediaCodecList, MediaCodec): the phone's H.264
 *   encoder (YUV420 semi-planar or planar in) and decoder (YUV420 planar out), handing the work on
 *   to jcodec's H264Encoder and H264Decoder.
 * - LocalServer, LocalConnection (android.net.LocalServerSocket, LocalSocket): local sockets, over
 *   loopback TCP.
 * - VideoRecorder (android.media.MediaRecorder): records the camera's picture as an MPEG-4 stream
 *   (jcodec's encoder and muxer) into the local socket given as output file. As on a phone, the
 *   socket cannot seek back: the moov box comes when the recording stops.
 * - Screen (android.view.SurfaceView): what is drawn on a SurfaceView's holder lands in a
 *   320x240 bitmap, and the frames posted to any screen are counted.
 */
package com.opentok.stubs;

import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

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

    /** The camera's picture: luma at (x, y), chroma grey. */
    static int luma(int x, int y, int width, int height) {
        return (x < width / 2) == (y < height / 2) ? 200 : 40;
    }

    /** The camera's picture in jcodec's YUV 4:2:0. */
    static Picture picture(int width, int height) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        for (int i = 0; i < width * height; i++) {
            picture.getPlaneData(0)[i] = luma(i % width, i / width, width, height);
        }
        Arrays.fill(picture.getPlaneData(1), 128);
        Arrays.fill(picture.getPlaneData(2), 128);
        return picture;
    }

    /** A camera: NV21 and YV12 previews of the test picture, 15 a second while the preview runs. */
    @Implements(Camera.class)
    public static class VideoCamera extends ShadowCamera {

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("preview-format-values", "yuv420sp,yuv420p");
            return parameters;
        }

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            Thread preview = new Thread(() -> {
                while (isPreviewing() && !isReleased()) {
                    Camera.Size size = getParameters().getPreviewSize();
                    // Both formats get width*height*3/2 bytes with no row padding. A real YV12
                    // preview aligns the luma and chroma strides to 16, so its frames are larger
                    // when the width is not a multiple of 32 (176 wide: chroma stride 96, not 88).
                    byte[] frame = new byte[size.width * size.height * 3 / 2];
                    for (int i = 0; i < size.width * size.height; i++) {
                        frame[i] = (byte) luma(i % size.width, i / size.width, size.width, size.height);
                    }
                    Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
                    invokePreviewCallback(frame);
                    try {
                        // Frames come about every 66 ms whatever preview frame rate or fps range
                        // was set, unlike a real camera, which follows the configured range.
                        Thread.sleep(1000 / 15);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "camera-preview");
            preview.setDaemon(true);
            preview.start();
        }
    }

    static final String ENCODER = "OMX.google.h264.encoder", DECODER = "OMX.google.h264.decoder";

    /** The phone's codecs: an H.264 encoder and an H.264 decoder. */
    @Implements(MediaCodecList.class)
    public static class AvcCodecList {

        @Implementation
        protected static int getCodecCount() {
            return 2;
        }

        @Implementation
        protected static MediaCodecInfo getCodecInfoAt(int index) {
            // Any index other than 0 gives the decoder, out-of-range ones included; Android's
            // MediaCodecList throws IllegalArgumentException for those.
            boolean encoder = index == 0;
            return MediaCodecInfoBuilder.newBuilder().setName(encoder ? ENCODER : DECODER).setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                            .setIsEncoder(encoder)
                            .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar })
                            .build())
                    .build();
        }
    }

    /** The phone's H.264 encoder and decoder, jcodec doing the work. */
    @Implements(MediaCodec.class)
    public static class AvcCodec {
        private int width, height, colorFormat;
        private H264Encoder encoder;
        private H264Decoder decoder;
        private ByteBuffer parameterSets; // the decoder's csd-0: SPS and PPS with start codes
        private boolean parameterSetsOut;
        private MediaFormat outputFormat;
        private final ByteBuffer[] inputBuffers = new ByteBuffer[2], outputBuffers = new ByteBuffer[4];
        private final int[] outputFlags = new int[4];
        private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>(), freeOutputs = new ArrayDeque<>(),
                readyOutputs = new ArrayDeque<>();

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) {
                encoder = new H264Encoder();
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            } else {
                decoder = new H264Decoder();
                parameterSets = format.getByteBuffer("csd-0");
                ByteBuffer sps = H264Utils.nextNALUnit(parameterSets.duplicate());
                sps.get(); // NAL header
                Size size = H264Utils.getPicSize(H264Utils.readSPS(sps));
                width = size.getWidth();
                height = size.getHeight();
            }
            outputFormat = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), width, height);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            for (int i = 0; i < inputBuffers.length; i++) {
                inputBuffers[i] = ByteBuffer.allocate(width * height * 3 / 2);
                freeInputs.add(i);
            }
            for (int i = 0; i < outputBuffers.length; i++) {
                outputBuffers[i] = ByteBuffer.allocate(width * height * 3 / 2);
                freeOutputs.add(i);
            }
        }

        /**
         * start, stop and release change no state, so buffers can be dequeued before start or
         * after release, where Android's MediaCodec throws IllegalStateException.
         */
        @Implementation
        protected void start() {
        }

        @Implementation
        protected void stop() {
        }

        @Implementation
        protected void release() {
        }

        @Implementation
        protected ByteBuffer[] getInputBuffers() {
            return inputBuffers;
        }

        @Implementation
        protected ByteBuffer[] getOutputBuffers() {
            return outputBuffers;
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            return outputFormat;
        }

        @Implementation
        protected int dequeueInputBuffer(long timeoutUs) {
            // timeoutUs is ignored: with no free buffer this answers INFO_TRY_AGAIN_LATER at once
            // instead of waiting up to the timeout as a real codec does.
            Integer index = freeInputs.poll();
            if (null == index) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            inputBuffers[index].clear();
            return index;
        }

        @Implementation
        protected void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            ByteBuffer input = ByteBuffer.wrap(inputBuffers[index].array(), offset, size);
            if (null != encoder) {
                encode(input);
            } else {
                decode(input);
            }
            freeInputs.add(index);
        }

        private void encode(ByteBuffer input) {
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            int pixels = width * height;
            for (int i = 0; i < pixels; i++) {
                picture.getPlaneData(0)[i] = input.get(i) & 255;
            }
            boolean planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == colorFormat;
            for (int i = 0; i < pixels / 4; i++) {
                picture.getPlaneData(1)[i] = input.get(pixels + (planar ? i : 2 * i)) & 255;
                picture.getPlaneData(2)[i] = input.get(pixels + (planar ? pixels / 4 + i : 2 * i + 1)) & 255;
            }
            ByteBuffer config = ByteBuffer.allocate(1024), frame = ByteBuffer.allocate(pixels * 3);
            for (ByteBuffer nal : H264Utils.splitFrame(encoder.encodeFrame(picture, ByteBuffer.allocate(pixels * 3)))) {
                int type = nal.get(nal.position()) & 0x1f;
                (7 == type || 8 == type ? config : frame).putInt(1).put(nal);
            }
            if (!parameterSetsOut) {
                output(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                parameterSetsOut = true;
            }
            output(frame, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }

        private void decode(ByteBuffer input) {
            ByteBuffer stream = ByteBuffer.allocate(parameterSets.remaining() + input.remaining());
            stream.put(parameterSets.duplicate()).put(input).flip();
            Picture picture = decoder.decodeFrame(stream, Picture.create(width, height, ColorSpace.YUV420).getData());
            if (null == picture) {
                return;
            }
            ByteBuffer frame = ByteBuffer.allocate(width * height * 3 / 2);
            for (int plane = 0; plane < 3; plane++) {
                for (int value : picture.getPlaneData(plane)) {
                    frame.put((byte) value);
                }
            }
            output(frame, 0);
        }

        private void output(ByteBuffer data, int flags) {
            Integer index = freeOutputs.poll();
            if (null == index) {
                return; // no free output buffer: the frame is lost
            }
            data.flip();
            outputBuffers[index].clear();
            outputBuffers[index].put(data).flip();
            outputFlags[index] = flags;
            readyOutputs.add(index);
        }

        @Implementation
        protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            Integer index = readyOutputs.poll();
            if (null == index) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            // presentationTimeUs is always 0 here, because queueInputBuffer drops the input's
            // time; Android's codecs carry it through to the matching output. Only an index or
            // INFO_TRY_AGAIN_LATER comes back, never INFO_OUTPUT_FORMAT_CHANGED.
            info.set(0, outputBuffers[index].limit(), 0, outputFlags[index]);
            return index;
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            freeOutputs.add(index);
        }
    }

    /** A local server socket: a TCP server on the loopback address, found by its local name. */
    @Implements(LocalServerSocket.class)
    public static class LocalServer {
        static final Map<String, ServerSocket> servers = new ConcurrentHashMap<>();
        private ServerSocket server;
        private LocalSocketAddress address;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            // Each name gets its own ephemeral TCP port. A second server with a name in use
            // replaces the map entry instead of failing with an IOException as binding a taken
            // name does on Android.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            address = new LocalSocketAddress(name);
            servers.put(name, server);
        }

        @Implementation
        protected LocalSocketAddress getLocalSocketAddress() {
            return address;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket accepted = new LocalSocket();
            ((LocalConnection) Shadow.extract(accepted)).socket = server.accept();
            return accepted;
        }

        @Implementation
        protected void close() throws IOException {
            servers.remove(address.getName());
            server.close();
        }
    }

    /** A local socket: a TCP connection to the local server of that name. */
    @Implements(LocalSocket.class)
    public static class LocalConnection {
        static final Map<FileDescriptor, Socket> descriptors = new ConcurrentHashMap<>();
        private Socket socket;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            // A name with no server gives a NullPointerException from the map lookup, not the
            // IOException Android throws when nothing listens on that name.
            socket = new Socket(InetAddress.getLoopbackAddress(),
                    LocalServer.servers.get(endpoint.getName()).getLocalPort());
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            // Each call gives a new FileDescriptor that is only a key into descriptors, not an
            // open descriptor as on Android; VideoRecorder finds the socket through it.
            FileDescriptor descriptor = new FileDescriptor();
            descriptors.put(descriptor, socket);
            return descriptor;
        }

        @Implementation
        protected void close() throws IOException {
            socket.close();
        }
    }

    /** MediaRecorder: records the test picture as an MPEG-4 stream into a local socket. */
    @Implements(MediaRecorder.class)
    public static class VideoRecorder extends ShadowMediaRecorder {
        private volatile boolean recording;
        private Thread recorder;
        private MP4Muxer muxer;
        private FramesMP4MuxerTrack track;
        private final List<ByteBuffer> spsList = new ArrayList<>(), ppsList = new ArrayList<>();

        @Override
        @Implementation
        protected void start() {
            super.start();
            Socket socket = LocalConnection.descriptors.get(getOutputFileDescriptor());
            recording = true;
            recorder = new Thread(() -> record(socket), "media-recorder");
            recorder.start();
        }

        private void record(Socket socket) {
            // The recording is the generated test picture, not what the camera sees, and no audio
            // track is written whatever audio source was set.
            int width = getVideoWidth(), height = getVideoHeight(), rate = getVideoFrameRate();
            H264Encoder encoder = new H264Encoder();
            try {
                muxer = new MP4Muxer(new StreamChannel(socket.getOutputStream()));
                track = muxer.addTrack(TrackType.VIDEO, rate);
                for (int frameNo = 0; recording; frameNo++) {
                    ByteBuffer frame = encoder.encodeFrame(picture(width, height), ByteBuffer.allocate(width * height * 3));
                    spsList.clear();
                    ppsList.clear();
                    H264Utils.wipePS(frame, spsList, ppsList);
                    H264Utils.encodeMOVPacket(frame);
                    track.addFrame(new MP4Packet(frame, frameNo, rate, 1, frameNo, true, null, frameNo, 0));
                    Thread.sleep(1000 / rate);
                }
            } catch (IOException | InterruptedException e) {
                recording = false;
            }
        }

        @Override
        @Implementation
        protected void stop() {
            recording = false;
            try {
                recorder.join();
                track.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
                muxer.writeHeader();
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException("stop failed", e);
            }
            super.stop();
        }
    }

    /** A socket as the muxer's file. It cannot seek back: what is written behind its end is lost. */
    static class StreamChannel implements SeekableByteChannel {
        private final OutputStream out;
        private long position, size;

        StreamChannel(OutputStream out) {
            this.out = out;
        }

        public int write(ByteBuffer src) throws IOException {
            byte[] bytes = new byte[src.remaining()];
            src.get(bytes);
            if (position == size) {
                out.write(bytes);
                size += bytes.length;
            }
            position += bytes.length;
            return bytes.length;
        }

        public long position() {
            return position;
        }

        public SeekableByteChannel position(long newPosition) {
            position = newPosition;
            return this;
        }

        public long size() {
            return size;
        }

        public SeekableByteChannel truncate(long newSize) {
            return this;
        }

        public int read(ByteBuffer dst) {
            throw new UnsupportedOperationException("a socket being written is not read");
        }

        public boolean isOpen() {
            return true;
        }

        public void close() {
        }
    }

    /** A screen behind every SurfaceView. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /** The frames posted to any screen. */
        public static final AtomicInteger framesPosted = new AtomicInteger();

        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            // The canvas is always 320x240 whatever the view's size, while on Android the surface
            // follows the view's layout size unless a fixed size is set; nothing drawn here is
            // shown anywhere.
            private final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                framesPosted.incrementAndGet();
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
