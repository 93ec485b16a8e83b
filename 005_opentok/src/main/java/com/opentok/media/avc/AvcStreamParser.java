package com.opentok.media.avc;

import com.opentok.capture.VideoCaptureManager;
import com.opentok.io.ReadHandler;
import com.opentok.media.EncodedFrameListener;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcStreamParser implements ReadHandler {

    private static Logger logger = LoggerFactory.getLogger("opentok-avc-parser");

    public interface ParameterSetsListener {
        public void avcParametersSetsEstablished(byte[] sps, byte[] pps);
    }

    private InputStream inputStream;
    private ReadableByteChannel channel;
    private ByteBuffer readBuffer;
    private ReadWorker readWorker;
    private ExecutorService readWorkerExecutor;
    private EncodedFrameListener frameListener;
    private VideoCaptureManager captureManager;
    private ParameterSetsListener parameterSetsListener;

    private byte[] sps;
    private byte[] pps;

    public AvcStreamParser(VideoCaptureManager vcm) throws IOException {
        inputStream = vcm.getReaderSocket().getInputStream();
        channel = Channels.newChannel(inputStream);
        captureManager = vcm;

        readBuffer = ByteBuffer.allocate(4096);
        readWorker = new ReadWorker();
        readWorkerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("opentok-avc-channel-parser");
                return t;
            }
        });
        readWorkerExecutor.execute(readWorker);
    }

    private class ReadWorker implements Runnable {
        public void run() {
            while (channel.isOpen() && !Thread.currentThread().isInterrupted()) {
                try {
                    if (readBuffer.remaining() == 0) {
                        expandReadBuffer();
                    }

                    // Read straight into the buffer's backing array
                    int readBytes = inputStream.read(readBuffer.array(),
                                                     readBuffer.arrayOffset()+readBuffer.position(),
                                                     readBuffer.remaining());

                    // Manually Increment the readBuffer position to reflect the number
                    // of bytes read from inputStream.read
                    readBuffer.position(readBuffer.position()+readBytes);

                    if (readBytes > 0) {
                        readDone(channel, readBuffer);
                    } else if (-1 == readBytes) {
                        channel.close();
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
    }

    public void finalize() {
        close();
    }

    public void close() {
        try {
            inputStream.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        readWorkerExecutor.shutdownNow();
    }

    public byte[] getPps() { return pps; }
    public byte[] getSps() { return sps;  }

    public MediaDescription getMediaDescription() { return null; }

    public EncodedFrameListener getFrameListener() {
        return frameListener;
    }
    public void setFrameListener(EncodedFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public ParameterSetsListener getParameterSetsListener() {
        return parameterSetsListener;
    }
    public void setParameterSetsListener(ParameterSetsListener parameterSetsListener) {
        this.parameterSetsListener = parameterSetsListener;
    }

    private int intermediateByteCounter = 0;
    private boolean hasMdat = false;
    private boolean needMoreData = false;


    public void readDone(final Channel channel, final ByteBuffer buffer) {
        // How many bytes are in the buffer?
        int bytesRead = buffer.position();
        intermediateByteCounter += bytesRead;

        if (bytesRead <= 4) {
            return;
        }

        // Set up the buffer to be read
        buffer.flip();

        if (hasMdat && intermediateByteCounter > 512 && pps == null) {
            logger.trace("Stop captureManager");
            captureManager.stop();
            intermediateByteCounter = 0;

            logger.trace("Draining inputStream");
            // Drain the socket, parsing any stsd box seen on the way
            try {
                int drained = 0;

                int previousWord = 0x00000000;
                byte[] miniBuffer = new byte[3];

                while (inputStream.available() > 4) {
                    int b = inputStream.read();
                    if (b == 's') {

                        drained += inputStream.read(miniBuffer);
                        if (miniBuffer[0] == 't' && miniBuffer[1] == 's' && miniBuffer[2] == 'd') {
                            logger.trace(String.format("stsd len=%x\n", previousWord));
                            // Read the remainder of the atom
                            byte[] stsdBox = new byte[previousWord - 8];
                            inputStream.read(stsdBox);

                            parseStsdBox(stsdBox);
                        }
                    } else {
                        previousWord = previousWord << 8 | b & 0xFF;
                    }
                    ++drained;
                }

                logger.trace(String.format("drained %d bytes\n", drained));

            } catch (java.io.IOException e) {
                e.printStackTrace();
            }

            logger.trace("restarting mediaRecorder");
            captureManager.restart();

            try {
                inputStream = captureManager.getReaderSocket().getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }

            hasMdat = false;

            logger.trace("mediaRecorder restarted");

            buffer.clear();
            return;
        }

        // Seek to mdat
        while (!hasMdat && buffer.remaining() >= 4) {
            int word = buffer.getInt();
            if (word == 0x6d646174) {
                logger.trace("found mdat");
                hasMdat = true;

                printProximateBytes(buffer.array(), buffer.position() - 4, 128);

                buffer.mark();
                while (buffer.remaining() >= 4 && buffer.getInt() == 0x3F3F3F3F) {
                    logger.trace("seeking through some bullshit");
                    buffer.mark();
                }
                buffer.reset();
            }
        }

        if (hasMdat && sps != null && pps != null && buffer.remaining() >= 4) {
            // ignores the buffer offset
            buffer.mark();

            int frameSize = buffer.getInt();

            while (buffer.remaining() >= frameSize) {
                // Note that we directly retrieve the byte array from the buffer.
                byte[] frameBuffer = buffer.array();
                int frameBufferOffset = buffer.position()-4; // offset of this frame's size

                if (frameListener != null) {
                    frameListener.frameReceived(frameBuffer, frameBufferOffset, frameSize + 4);
                }

                //advance the buffer frameSize+4
                buffer.position(frameBufferOffset+frameSize+4);

                // Mark the beginning of the frame
                buffer.mark();

                // If the buffer has less than 4 bytes into the next frame
                // It needs to be compacted.
                if (buffer.remaining() <= 4) {
                    break;
                }
                frameSize = buffer.getInt();
            }

            if (buffer.remaining() > 0) {
                // Rewind to the start of the incomplete frame
                buffer.reset();
                needMoreData = true;
            }
        }

        // The frame is incomplete.  We need to compact.
        if (needMoreData) {
            logger.trace(String.format("FEAR THE COMPACTOR! readBuffer.remaining=%d\n",buffer.remaining()));
            buffer.compact();
            needMoreData = false;
        } else {
            buffer.clear();
        }
    }

    private void expandReadBuffer() {
        ByteBuffer newBuffer = ByteBuffer.allocate(readBuffer.capacity()*2);
        readBuffer.flip();
        newBuffer.put(readBuffer);
        readBuffer = newBuffer;
        logger.trace(String.format("Expand readBuffer capacity to %d bytes\n",
                                   newBuffer.capacity()));
    }

    private void printProximateBytes(byte[] array, int index, int proximity) {
        String line = "";
        proximity = proximity/2;
        int start = -1*proximity + index;
        start = Math.max(0, start);
        for (int i = start; i < array.length && i < index+proximity; ++i) {
            if (i == index) {
                line += "i";
            }
            line += String.format("%x ", array[i]);
        }
        logger.trace(line);
    }

    private boolean parseStsdBox(byte[] stsdBox) {
        ByteBuffer stsdBuffer = ByteBuffer.wrap(stsdBox);

        try {
            if (!seekToAvcC(stsdBuffer)) return false;

            stsdBuffer.position(stsdBuffer.position() + 7);

            int spsLen = 0x000000FF & (int)stsdBuffer.get();
            sps = new byte[spsLen];
            stsdBuffer.get(sps, 0, spsLen);

            stsdBuffer.position(stsdBuffer.position() + 2);

            int ppsLen = (0x000000FF & (int)stsdBuffer.get());
            pps = new byte[ppsLen];
            stsdBuffer.get(pps, 0, ppsLen);

            if (parameterSetsListener != null) {
                parameterSetsListener.avcParametersSetsEstablished(sps,pps);
            }

            return true;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean seekToAvcC(ByteBuffer buffer) {
        do {
            if (buffer.remaining() <= 4) return false;
        } while (buffer.get() != 0x61
                   || buffer.get() != 0x76
                   || buffer.get() != 0x63
                   || buffer.get() != 0x43);
        return true;
    }

}
