package com.opentok.media;

/**
 * EncodedFrameListener receives encoded frames from a stream parser.
 * 
 */
public interface EncodedFrameListener {
    /**
     * frameReceived Called with each encoded frame found in the stream.
     * 
     * @param frameBuffer
     *            The buffer that the frame belongs to. This is the
     *            readBuffer in AvcStreamParser.
     * @param offset
     *            The offset in bytes of the frame from the beginning of the
     *            buffer.
     * @param lengthWithHeader
     *            The frame length. It includes the 4-byte length prefix.
     */
    void frameReceived (
        byte[] frameBuffer,
        int offset,
        int lengthWithHeader);
}
