package com.opentok.rtp.codec;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AvcDepacketizer implements RtpConsumer {
    
    private AvcDecoder avcDecoder = new AvcDecoder();
    private ByteBuffer fragmentationUnitBuffer = ByteBuffer.allocate(4096);
    
    public void consumeRtpPacket(RtpPacket rtpPacket, CompletionHandler handler) {
        if (!(rtpPacket instanceof RtpDataPacket)) {
            return;
        }
        RtpDataPacket rtpDataPacket = (RtpDataPacket) rtpPacket;
        byte[] data = rtpDataPacket.getData();
        int offset = rtpDataPacket.getPayloadOffset();
        int length = rtpDataPacket.getPayloadLength();
        if (data == null || offset < 0 || length <= 0 || offset > data.length - length) {
            return;
        }
        int nal_unit_type = data[offset] & 0x1f;
        switch(nal_unit_type) {
        case 24: // Single Time Aggregation Packet - A
        case 25: // Single Time Aggregation Packet - B
            unpackSingleTimeAggregationPacket(nal_unit_type, data, offset, length);
            break;
        case 28: // Fragmentation Unit - FU-A
        case 29: // Fragmentation Unit - FU-B
            concatenateFragmentationUnit(nal_unit_type, data, offset, length);
            break;
        default: // any other type is passed on as a single NAL unit
            AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
            decoderInput.data = data;
            decoderInput.offset = offset;
            decoderInput.length = length;
            this.avcDecoder.offerDecoder(decoderInput);
            break;
        }
    }
    
    private void unpackSingleTimeAggregationPacket(int nal_unit_type, byte[] data, int offset, int length) {
        final byte STAP_MASK = (byte) 0x1f;
        final char SIGNAL_STAP_A = ( 24 & STAP_MASK);
        final char SIGNAL_STAP_B = ( 25 & STAP_MASK);
        ByteBuffer packetDataBuffer = ByteBuffer.wrap(data, offset, length);
        byte header = packetDataBuffer.get();
        assert nal_unit_type == (header & 0x1F);
        assert SIGNAL_STAP_A == nal_unit_type || SIGNAL_STAP_B == nal_unit_type;
        if (SIGNAL_STAP_B == nal_unit_type) {
            if (packetDataBuffer.remaining() < 2) {
                return;
            }
            char DON = packetDataBuffer.getChar(); //skip Decoding Order Number
        }
        int aggregationUnitCounter = 0;
        while (packetDataBuffer.remaining() >= 2) {
            char naluLength = packetDataBuffer.getChar();
            if (naluLength > packetDataBuffer.remaining()) {
                break;
            }
            AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
            decoderInput.data = packetDataBuffer.array();
            decoderInput.offset = packetDataBuffer.position();
            decoderInput.length = naluLength;
            this.avcDecoder.offerDecoder(decoderInput);
            packetDataBuffer.position(packetDataBuffer.position() + naluLength);
            aggregationUnitCounter++;
        }
    }
    
    private void concatenateFragmentationUnit(int nal_unit_type, byte[] data, int offset, int length) {
        if (length < 2) {
            return;
        }
        int start_bit = (0x80) & data[offset + 1];
        int end_bit = (0x40) & data[offset + 1];
        byte nal_header = (byte) (0xe0 & (int) data[offset + 0] | 0x1f & (int) data[offset + 1]);
        //a new fragmentation sequence discards any unfinished one
        if (start_bit > 0) {
            fragmentationUnitBuffer.clear();
        } else if (fragmentationUnitBuffer.position() == 0) {
            //continuation without a preceding start fragment
            return;
        }
        if (fragmentationUnitBuffer.remaining() <= length) {
            expandFragmentationUnitBuffer(length);
        }
        //concatenate NAL header for the beginning of the fragmentation sequence
        if (start_bit > 0) {
            fragmentationUnitBuffer.put(nal_header);
        }
        //concatenate fragmentation units
        fragmentationUnitBuffer.put(data, offset + 2, length - 2);
        //pass the completed NAL unit to the decoder and reset the accumulation buffer
        if (end_bit > 0) {
            AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
            decoderInput.data = fragmentationUnitBuffer.array();
            decoderInput.offset = 0;
            decoderInput.length = fragmentationUnitBuffer.position();
            this.avcDecoder.offerDecoder(decoderInput);
            fragmentationUnitBuffer.clear();
        }
    }
    
    private void expandFragmentationUnitBuffer(int bytesNeeded) {
        ByteBuffer oldBuffer = fragmentationUnitBuffer;
        fragmentationUnitBuffer = ByteBuffer.allocate(Math.max(oldBuffer.capacity() + bytesNeeded, oldBuffer.capacity() * 2));
        oldBuffer.flip();
        fragmentationUnitBuffer.put(oldBuffer);
    }
    
    public AvcDecoder getAvcDecoder() {
        return avcDecoder;
    }
    
    @Override
    public void setMediaDescription(MediaDescription description) {
        this.avcDecoder.setMediaDescription(description);
    }
    
    @Override
    public void close() throws IOException {
        this.avcDecoder.close();
    }

}
