package com.opentok.media.avc;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;

import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAvcDecoder extends AvcDecoder {

  private static Logger logger = LoggerFactory.getLogger("opentok-avc-dec");

  private MediaCodec mediaCodec;
  private boolean takingFrames = false;
  private ConcurrentLinkedQueue<DecoderOutput> frameBuffer;

  public AndroidAvcDecoder(Surface surface) {
    frameBuffer = new ConcurrentLinkedQueue<DecoderOutput>();
  }

  @Override
  public String getMediaType() {
    return "video";
  }

  @Override
  public void setMediaDescription(MediaDescription mediaDescription) {
    Attribute fmtpAttribute = mediaDescription.getAttribute("fmtp");
    if (fmtpAttribute == null || fmtpAttribute.getValue() == null) {
      logger.warn("missing fmtp attribute");
      return;
    }
    String[] avcParameters = fmtpAttribute.getValue().split(";");
    String sps = null;
    String pps = null;
    for (String parameter : avcParameters) {
      if (parameter.startsWith("sprop-parameter-sets")) {
        String[] parameterSet = parameter.split("=", 2);
        if (parameterSet.length > 1) {
          String[] spspps = parameterSet[1].split(",", 2);
          if (spspps.length == 2) {
            sps = spspps[0];
            pps = spspps[1];
          }
        }
      }
    }

    if (sps == null || pps == null) {
      logger.warn("missing sprop-parameter-sets");
      return;
    }

    byte[] spsBytes;
    byte[] ppsBytes;
    try {
      spsBytes = Base64.decode(sps.getBytes(), 0);
      ppsBytes = Base64.decode(pps.getBytes(), 0);
    } catch (IllegalArgumentException e) {
      logger.warn("invalid sprop-parameter-sets");
      return;
    }
    logger.trace("sps.length=" + spsBytes.length);
    logger.trace("pps.length=" + ppsBytes.length);

    if (spsBytes.length == 0 || ppsBytes.length == 0) {
      logger.warn("empty sprop-parameter-sets");
      return;
    }

    logger.debug(String.format("sps[0]: %X", spsBytes[0]));
    logger.debug(String.format("pps[0]: %X", ppsBytes[0]));

    ByteBuffer spsPpsBuffer = ByteBuffer.allocate(spsBytes.length + ppsBytes.length + 8);
    spsPpsBuffer.putInt(0x00000001);
    spsPpsBuffer.put(spsBytes);
    spsPpsBuffer.putInt(0x00000001);
    spsPpsBuffer.put(ppsBytes);
    spsPpsBuffer.flip();

    mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
    mediaFormat.setByteBuffer("csd-0", spsPpsBuffer);

    mediaCodec.configure(mediaFormat, null, null, 0);
    mediaCodec.start();
    takingFrames = true;
  }

  @Override
  public MediaDescription getMediaDescription() {
    return null;
  }

  @Override
  public Class<Void> getInputEncodingFormat() {
    return null;
  }

  @Override
  public Class<Void> getOutputEncodingFormat() {
    return null;
  }

  @Override
  public Class<DecoderInput> getInputDecodingFormat() {
    return null;
  }

  @Override
  public Class<DecoderOutput> getOutputDecodingFormat() {
    return DecoderOutput.class;
  }

  @Override
  public boolean canEncode() {
    return false;
  }

  @Override
  public boolean canDecode() {
    return false;
  }

  @Override
  public void offerEncoder(Void inputData) {
  }

  @Override
  public Void pollEncoder() {
    return null;
  }

  @Override
  public void recycleEncoderOutput(Void unusedResult) {
  }

  @Override
  public void offerDecoder(DecoderInput inputData) {
    if (!takingFrames)
      return;

    int nal_unit_type = inputData.data[inputData.offset] & 0x1f;
    if (5  != nal_unit_type && 1  != nal_unit_type)
      return;

    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
    int inBufferIndex = mediaCodec.dequeueInputBuffer(-1);
    if (inBufferIndex >= 0) {
      ByteBuffer nalBuff = inputBuffers[inBufferIndex];
      nalBuff.clear();
      nalBuff.putInt(0x00000001);
      nalBuff.put(inputData.data, inputData.offset, inputData.length);
      int bufferFlags = 0x00000000;
      if (5 == nal_unit_type) {
        bufferFlags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
      }
      mediaCodec.queueInputBuffer(inBufferIndex, 0, nalBuff.position(), 0, bufferFlags);
    }

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

    int outBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
    while (outBufferIndex >= 0) {
      ByteBuffer outBuffer = outputBuffers[outBufferIndex];
      logger.debug(String.format("frame buffer pos=%d lim=%d cap=%d rem=%d", outBuffer.position(), outBuffer.limit(), outBuffer.capacity(), outBuffer.remaining()));
      mediaCodec.releaseOutputBuffer(outBufferIndex, true);
      outBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
    }
    if (!frameBuffer.isEmpty()) {
      signalDecoderMonitor();
    }
  }

  @Override
  public DecoderOutput pollDecoder() {
    return null;
  }

  @Override
  public void recycleDecoderOutput(DecoderOutput unusedResult) {
  }

  @Override
  public void close() {
    super.close();
    mediaCodec.stop();
    mediaCodec.release();
  }
}
