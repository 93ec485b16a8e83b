package com.opentok.media;

public interface EncodedFrameListener {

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

        public EncodedFrame(byte[] data, int offset, int length) {
            this(data, offset, length, 0, 0);
        }
    }

    boolean onFrameReceived(EncodedFrame frame);
}
