package com.opentok.media;

/**
 * EncodedFrameListener receives encoded frames from a stream parser.
 * 
 */
public interface EncodedFrameListener {

    /**
     * A plain mutable holder; data is referenced, not copied. AndroidAvcEncoder returns the array
     * to its pool when onFrameReceived returns true, so a listener returning true must not keep
     * it.
     */
    class EncodedFrame {
        public byte[] data;
        public int offset;
        public int length;
        public long timestamp;
        public int seqno;

        public EncodedFrame(byte[] data, int offset, int length, long timestamp, int seqno) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.timestamp = timestamp;
            this.seqno = seqno;
        }

        /**
         * timestamp and seqno default to 0.
         */
        public EncodedFrame(byte[] data, int offset, int length) {
            this(data, offset, length, 0, 0);
        }
    }

    /**
     * onFrameReceived Called with each encoded frame found in the stream.
     * 
     * @param frame
     *            The buffer that the frame belongs to, the offset in bytes of the
     *            frame from the beginning of the buffer, and the frame length.
     *            From AvcStreamParser, the buffer is its readBuffer and the length
     *            includes the 4-byte length prefix.
     */
    boolean onFrameReceived(EncodedFrame frame);
}
