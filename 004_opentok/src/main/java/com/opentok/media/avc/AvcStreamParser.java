/*
 * Reads an MPEG-4 byte stream from the capture manager's reader socket on one dedicated worker
 * thread and passes each read to readDone through a buffer shared by both. readDone first scans
 * for the mdat marker. Once the SPS and PPS are known, it splits the data after the marker into
 * 32-bit length-prefixed NAL units for the frame listener. If mdat has been seen and more than 512
 * bytes counted with no PPS yet, it stops capture and drains the stream looking for the stsd box,
 * which parseStsdBox and seekToAvcC turn into parameter sets, then restarts capture. Bytes cut off
 * at the end of a read are compacted to the front of the buffer so the next read appends to them.
 */
package com.opentok.media.avc;

import com.opentok.capture.VideoCaptureManager;
import com.opentok.io.ReadHandler;
import com.opentok.media.EncodedFrameListener;
import com.opentok.sdp.MediaDescription;

import java.io.DataInputStream;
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

/**
 * AvcStreamParser Reads the MPEG-4 stream produced by the capture manager,
 *                extracts the AVC Sequence and Picture Parameter Sets from the
 *                stsd box, and passes the length-prefixed H.264 (AVC1) Network
 *                Abstraction Layer Units (NALU) that follow the mdat box to
 *                the frame listener.
 * 
 */
public class AvcStreamParser implements ReadHandler {
    private static Logger logger = LoggerFactory.getLogger ("opentok-avc-parser");
    /**
     * Null until parseStsdBox succeeds; no frame is handed out while either sps or pps is null.
     */
    private byte[] sps;
    private byte[] pps;
    private InputStream inputStream;
    private ReadableByteChannel channel;
    private ReadWorker readWorker;
    private ExecutorService readWorkerExecutor;
    private VideoCaptureManager captureManager;
    /**
     * Shared between ReadWorker and readDone: between reads it is in write mode, with position
     * marking the end of any bytes kept from the previous read, so each read appends after them.
     */
    private ByteBuffer readBuffer;
    private EncodedFrameListener frameListener;
    public EncodedFrameListener getFrameListener () {
        return frameListener;
    }

    public void setFrameListener (EncodedFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public ParameterSetsListener getParameterSetsListener () {
        return parameterSetsListener;
    }

    public void setParameterSetsListener (
        ParameterSetsListener parameterSetsListener) {
        this.parameterSetsListener = parameterSetsListener;
    }

    /**
     * Notified by parseStsdBox each time it extracts both parameter sets.
     */
    private ParameterSetsListener parameterSetsListener;

    public byte[] getPps () {
        return this.pps;
    }

    public byte[] getSps () {
        return this.sps;
    }

    public MediaDescription getMediaDescription () {
        return null;
    }
    /**
     * ReadWorker Reads from the input stream into readBuffer and hands each
     * read to readDone. Should only be used in an executor service because
     * the blocking read ties up a thread.
     * 
     */
    private class ReadWorker implements Runnable {
        @Override
        public void run () {
            // The loop ends when the channel is closed at end of stream or when the thread is
            // interrupted by shutdownNow in close.
            while (channel.isOpen() && ! Thread.currentThread().isInterrupted())  {
                try {
                    // A full buffer is doubled first, so the read is never asked for zero bytes.
                    if (readBuffer.remaining() == 0) {
                        expandReadBuffer();
                    }
                    // The read writes straight into the backing array, so the buffer's position
                    // does not move on its own and is advanced on the next line.
                    int bytesRead = inputStream.read (
                        readBuffer.array(),
                        readBuffer.arrayOffset() + readBuffer.position(),
                        readBuffer.remaining());
                    readBuffer.position(readBuffer.position() + bytesRead);
                    if (bytesRead > 0) {
                        AvcStreamParser.this.readDone(channel, readBuffer);
                    } else if (-1 == bytesRead) {
                        // A count of -1 means end of stream; closing the channel makes the loop
                        // condition fail.
                        channel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read error ends the worker for good; nothing restarts it.
                    return;
                }
            }
        }
    }

    /**
     * The worker starts before the constructor returns, so readDone can run before any listener is
     * set; frames read while frameListener is null are skipped.
     */
    public AvcStreamParser (final VideoCaptureManager captureManager) throws IOException {
        this.inputStream = captureManager.getReaderSocket().getInputStream();
        this.channel = Channels.newChannel(this.inputStream);
        this.captureManager = captureManager;
        this.readBuffer = ByteBuffer.allocate(4096);
        this.readWorker = new ReadWorker();
        // A single named thread, so readDone calls never overlap.
        this.readWorkerExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactory () {
                public Thread newThread (Runnable r) {
                    Thread thread = new Thread (r);
                    thread.setName ("opentok-avc-channel-parser");
                    return thread;
                }
            });

        this.readWorkerExecutor.execute(this.readWorker);
    }

    @Override
    public void finalize() {
        close ();
    }

    /**
     * Closes the stream first, then interrupts the worker thread through shutdownNow.
     */
    public void close () {
        try {
            this.inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.readWorkerExecutor.shutdownNow();
    }

    /**
     * Bytes counted since the last restart, compared against 512 to decide when the parameter sets
     * are overdue.
     */
    private int intermediateByteCounter = 0;
    /**
     * Set once the mdat marker is found and cleared after a restart, so scanning starts over on
     * the new stream.
     */
    private boolean hasMdat = false;
    private boolean needMoreData = false;

    /**
     * readDone Set up the buffer to receive data where we left off.
     */
    @Override
    public void readDone (Channel readChannel, ByteBuffer buffer) {

        // The buffer arrives in write mode, so position equals the count of valid bytes, including
        // any kept from the previous read.
        int bytesRead = buffer.position();

        intermediateByteCounter += bytesRead;

        // Side-step some extra logic for EOF
        if (bytesRead <=  4) {
            // Returning before flip leaves the buffer in write mode, so these few bytes stay and
            // the next read appends to them.
            return;
        }
        //Special handling to restart capture if the parameter sets were not found.
        buffer.flip();
        // The recovery path runs only when mdat was seen, more than 512 bytes have been counted
        // and no PPS was parsed.
        if (this.hasMdat &&
            intermediateByteCounter > 512 &&
            this.pps == null) {
            logger.trace("Stop captureManager");
            captureManager.stop();
            intermediateByteCounter = 0;
            logger.trace("Draining inputStream");
            try {
                int drained = 0;
                int firstByte;
                byte[] miniBuffer = new byte[3];
                int previousWord = 0;
                // Reads byte by byte. Every byte that is not 's' is shifted into previousWord,
                // which therefore holds the last four such bytes, the size field that precedes a
                // box type. For example, bytes 00 00 00 6A followed by "stsd" leave previousWord
                // at 0x6A (106).
                while (inputStream.available() > 4) {
                    firstByte = inputStream.read();
                    if (firstByte == (byte)'s') {
                        int drainedBytesRead = inputStream.read (miniBuffer);
                        if (miniBuffer[0] == 't' &&
                            miniBuffer[1] == 's' &&
                            miniBuffer[2] == 'd') {
                            logger.trace(String.format("stsd len=%x\n", previousWord));
                            // The size includes the 8 header bytes already read (size plus type),
                            // so 106 gives a 98-byte body.
                            byte[] stsdBox = new byte[previousWord-8];
                            new DataInputStream(inputStream).readFully(stsdBox);
                            // On success this fills sps and pps, so the check above stays false
                            // after the restart.
                            this.parseStsdBox (stsdBox);
                        }
                        drained += drainedBytesRead;
                    } else {
                        previousWord = (previousWord << 8) | ((firstByte) & 0xFF);
                    }
                    drained++;
                }
                logger.trace(String.format("drained %d bytes\n", drained));
            } catch (IOException e) {
                e.printStackTrace();
            }
            logger.trace("restarting mediaRecorder");
            // The worker keeps reading through the inputStream field, so replacing it here
            // switches the worker to the restarted capture's socket.
            captureManager.restart();
            try {
                this.inputStream = captureManager.getReaderSocket().getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                this.inputStream = null;
            }
            this.hasMdat = false;
            logger.trace("mediaRecorder restarted");
        }


        // Reads 4 bytes as a big-endian int; the constant is the ASCII of "mdat".
        while (! this.hasMdat && buffer.remaining() >= 4) {
            int word = buffer.getInt();
            if (word == 0x6d646174) {
                logger.trace("found mdat");
                this.hasMdat = true;
                this.printProximateBytes(buffer.array(), buffer.position()-4, 32);
            } else {
                buffer.position(buffer.position()-3); // the marker may start at any byte
            }
            intermediateByteCounter += bytesRead;
        }
        // keep a part of the marker or of a length prefix cut off by the end of the read
        this.needMoreData = buffer.hasRemaining() && buffer.remaining() < 4;

        //Hand out each complete NAL unit together with its 32-bit length prefix,
        //so codecs can interpret keyframes properly.
        if (this.hasMdat && this.sps != null && this.pps != null ) {
            if (buffer.remaining() >= 4) {
                // The mark sits at the start of the length prefix, so reset can rewind to it if
                // the NAL unit is incomplete.
                buffer.mark();
                int nalLength = buffer.getInt();
                while (buffer.remaining() >= nalLength) {
                    byte [] frameBuffer = buffer.array();
                    // frameIndex points back at the prefix, so the listener gets prefix and
                    // payload together. For a prefix of 0x00000010, it receives 20 bytes from the
                    // prefix start, and position then moves 20 bytes on.
                    int frameIndex = buffer.position()-4;
                    if (this.frameListener != null) {
                        this.frameListener.frameReceived(frameBuffer, frameIndex, nalLength+4);
                    }
                    buffer.position(frameIndex+nalLength+4);
                    buffer.mark();
                    // Another prefix is read only when more than 4 bytes remain; otherwise the
                    // loop stops and the leftover bytes are handled below.
                    if (buffer.remaining() > 4) {
                        nalLength = buffer.getInt();
                    } else {
                        break;
                    }
                }
                // Whenever bytes remain, the buffer is rewound to the last mark, the start of the
                // unfinished prefix, so those bytes are kept for the next read.
                if (buffer.remaining() > 0 || buffer.remaining() < nalLength) {
                    buffer.reset();
                    this.needMoreData = true;
                }
            }
        }

        if (this.needMoreData) {
            logger.trace(String.format("FEAR THE COMPACTOR! readBuffer.remaining=%d\n", buffer.remaining()));
            // compact copies the unread bytes to the front and sets position after them. For
            // example, 3 leftover bytes end up at indices 0 to 2 with position 3.
            buffer.compact();
            this.needMoreData = false;
        } else {
            // Everything was consumed, so the next read starts at index 0.
            buffer.clear();
        }

    }

    /**
     * Doubles the capacity, for example 4096 to 8192, and copies the old contents, so the new
     * position equals the old one and reading continues after the kept bytes.
     */
    private void expandReadBuffer () {
        ByteBuffer oldBuffer = this.readBuffer;
        this.readBuffer = ByteBuffer.allocate(oldBuffer.capacity() * 2);
        oldBuffer.flip();
        this.readBuffer.put(oldBuffer);
        logger.trace(String.format("Expand readBuffer capacity to %d bytes\n", this.readBuffer.capacity()));
    }


    /**
     * Logs the bytes around offset in hex, half of bytesToPrint before it and half from it, with
     * an 'i' just before the byte at offset. For offset 100 and 32 bytes, it prints indices 84 to
     * 115, clipped at 0 and at the array end.
     */
    private void printProximateBytes (byte[] printableData, int offset,
        int bytesToPrint) {
        bytesToPrint = bytesToPrint / 2;
        int startingIndex = -1 * bytesToPrint + offset;
        startingIndex = Math.max(0, startingIndex);
        String output = "";
        for (int i = startingIndex;
            i < printableData.length && i < offset + bytesToPrint; i++) {
            if (i == offset) {
            output += "i";
            }
            output += String.format("%x ", printableData[i]);
        }
        logger.trace(output);
    }

    /**
     * parseStsdBox Extract the Sequence Parameter Set and Picture Parameter Set
     *               from the avcC box inside the stsd box.
     * 
     * @param stsdBufferBytes
     */
    private boolean parseStsdBox(byte[] stsdBufferBytes) {
        int sequenceParameterLength;
        int pictureParameterLength;
        ByteBuffer stsdBuffer = ByteBuffer.wrap(stsdBufferBytes);
        try {
            boolean found = seekToAvcC (stsdBuffer);
            if (! found) {
                return false;
            }
            int currentPosition = stsdBuffer.position();
            // Skips seven bytes past the avcC type and reads one unsigned byte as the SPS length,
            // so lengths run from 0 to 255.
            stsdBuffer.position(currentPosition + 7);
            sequenceParameterLength = 0xFF & stsdBuffer.get();
            this.sps = new byte[sequenceParameterLength];
            stsdBuffer.get(this.sps, 0, sequenceParameterLength);
            currentPosition = stsdBuffer.position();
            // Skips two bytes after the SPS and again takes one unsigned byte as the PPS length.
            stsdBuffer.position(currentPosition + 2);
            pictureParameterLength = 0xFF & stsdBuffer.get();
            this.pps = new byte[pictureParameterLength];
            stsdBuffer.get(this.pps, 0, pictureParameterLength);
            if (this.parameterSetsListener != null) {
                this.parameterSetsListener.avcParametersSetsEstablished(this.sps, this.pps);
            }
            return true;
        } catch (BufferUnderflowException bufferException) {
            bufferException.printStackTrace();
            return false;
        }
    }

    /**
     * Consumes bytes while searching. On a match, position sits just after 'C', and it returns
     * false once 4 or fewer bytes remain.
     */
    private boolean seekToAvcC (ByteBuffer buffer) {
        while (buffer.remaining() > 4) {
            if (buffer.get() == (byte)'a' &&
                buffer.get() == (byte)'v' &&
                buffer.get() == (byte)'c' &&
                buffer.get() == (byte)'C') {
                return true;
            }
        }
        return false;
    }

    public static interface ParameterSetsListener {
        public void avcParametersSetsEstablished (byte[] sps, byte[] pps);
    }

}
