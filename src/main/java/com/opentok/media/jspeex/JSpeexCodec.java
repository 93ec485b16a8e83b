/*
 * Decodes incoming Speex audio to a renderer and encodes PCM samples into Speex, tying an SDP
 * media description, a Speex decoder and encoder, and an AudioRenderer together. The first
 * decodeData call builds the decoder and renderer and configures both from the description's
 * rtpmap attribute, so setMediaDescription must come before it. Each decoded frame then goes
 * straight to the renderer as 16-bit samples. encodeData lazily builds an encoder whose output is
 * read back through getEncodedData and getEncodedDataLength.
 */
package com.opentok.media.jspeex;

import com.opentok.media.AudioRenderer;
import com.opentok.media.Codec;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class JSpeexCodec implements Codec {

    public static final String SPEEX_CODEC_NAME = "SPEEX";
    private SpeexDecoder decoder;
    private SpeexEncoder encoder;
    private MediaDescription description;
    private AudioRenderer renderer;

    public void decodeData(byte[] data, int offset, int length) {
        if (decoder == null) {
            decoder = new SpeexDecoder();
            renderer = AudioRenderer.defaultAudioRenderer();
            // configure reads the description and both new objects, so it must run after they
            // exist and before the renderer starts.
            configure();
            renderer.start();
        }
        
        try {
            try {
                decoder.processData(data, offset, length);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.printf("data.length=%d offset=%d length=%d", data.length, offset, length);
            }
            // Output is 16-bit PCM, so the byte size is halved: 640 bytes become 320 shorts.
            short[] processedData = new short[decoder.getProcessedDataByteSize() / 2];
            decoder.getProcessedData(processedData, 0);
            renderer.offer(processedData, 0, processedData.length);

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        }
    }

    private void configure() {
        // An rtpmap value such as "97 SPEEX/16000/1" gives encoding "SPEEX/16000/1", split into
        // name, clock rate and channel count.
        String rtpmap = description.getAttribute("rtpmap").getValue();
        assert (rtpmap.split(" ").length == 2);
        String encoding = rtpmap.split(" ")[1];
        String[] rtpmapValue = encoding.split("/");
        String codecName = rtpmapValue[0];
        assert (codecName.equals(JSpeexCodec.SPEEX_CODEC_NAME));
        // Without a channel field, as in "SPEEX/8000", the given rate is ignored and the 16 kHz
        // mono default is used.
        if (rtpmapValue.length >= 3) {
            try {
                Integer sampleRate = Integer.parseInt(rtpmapValue[1]);
                Integer channels = Integer.parseInt(rtpmapValue[2]);
                // Renderer and decoder get the same rate and channel count so playback speed
                // matches the decoded stream.
                renderer.configureInputFormat(sampleRate, channels, 16);
                decoder.init(1, sampleRate, channels, false);
            } catch (NumberFormatException nfe) {
                defaultConfig();
            }
        } else {
            defaultConfig();
        }
    }

    private void defaultConfig() {
        renderer.configureInputFormat(16000, 1, 16);
        decoder.init(1, 16000, 1, false);
    }

    public void encodeData(short[] data, int offsetInShorts, int sizeInShorts) {
        if (encoder == null) {
            encoder = new SpeexEncoder();
            // Encoder settings are fixed and never read the media description.
            encoder.init(1, 5, 16000, 1);
        }
        encoder.processData(data, offsetInShorts, sizeInShorts);
    }

    public void setMediaDescription(MediaDescription description) {
        this.description = description;
    }

    public MediaDescription getMediaDescription() {
        return description;
    }

    public void close() throws IOException {
    }

    public String getMediaType() {
        return "audio";
    }

    /**
     * Works only after encodeData has created the encoder.
     */
    public int getEncodedData(byte[] data, int offset, int length) {
        return encoder.getProcessedData(data, offset);
    }

    public int getEncodedDataLength() {
        return encoder.getProcessedDataByteSize();
    }

    public boolean canEncode() {
        return false;
    }

    public boolean canDecode() {
        return false;
    }

    /**
     * The queue-based methods do nothing; data moves only through decodeData and encodeData.
     */
    public void offerEncoder(Object input) {
    }

    public Object pollEncoder() {
        return null;
    }

    public void offerDecoder(Object input) {
    }

    public Object pollDecoder() {
        return null;
    }

    public void recycleEncoderOutput(Object spentOutput) {
    }

    public void recycleDecoderOutput(Object spentOutput) {
    }

    public Class getInputEncodingFormat() {
        return null;
    }

    public Class getOutputEncodingFormat() {
        return null;
    }

    public Class getInputDecodingFormat() {
        return null;
    }

    public Class getOutputDecodingFormat() {
        return null;
    }

}
