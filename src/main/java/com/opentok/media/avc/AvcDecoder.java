package com.opentok.media.avc;

import com.opentok.media.AbstractCodec;

/**
 * AvcDecoder An instance of Codec. AvcDecoder receives AVC NALU's in DecoderInput
 *            and hands the decoded pictures out as DecoderOutput.
 */
public abstract class AvcDecoder extends AbstractCodec<Void, Void, AvcDecoder.DecoderInput, AvcDecoder.DecoderOutput> {

  /**
   * length bytes of data from offset form one input; the array is passed to the decoder without
   * copying.
   */
  public static class DecoderInput {
    public byte[] data;
    public int offset;
    public int length;
  }

  public static class DecoderOutput {

    /**
     * 4 bytes per pixel, so the length is 4 * width * height.
     */
    public byte[] pixelData;
    public int width;
    public int height;

    public DecoderOutput(byte[] pixelData, int width, int height) {
      this.pixelData = pixelData;
      this.width = width;
      this.height = height;
    }
  }
}
