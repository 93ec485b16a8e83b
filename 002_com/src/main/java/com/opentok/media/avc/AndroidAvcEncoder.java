/*
 * Wraps an Android MediaCodec H.264 encoder that takes raw frames through offerEncoder and pushes
 * encoded frames to an EncodedFrameListener instead of returning them from pollEncoder. The first
 * codec-config output is split into SPS and PPS; the SPS is rewritten with low-delay VUI and HRD
 * settings, and both are handed to the ParameterSetsListener. Only after both exist are later
 * outputs delivered, each with its leading start code overwritten by the payload length. The
 * start, restart and close methods toggle acceptData and take encoderLock so that an in-flight
 * encode never touches a codec being torn down.
 */
package com.opentok.media.avc;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.opentok.media.AbstractCodec;
import com.opentok.media.AndroidPipelineConfigurator;
import com.opentok.media.EncodedFrameListener;
import com.opentok.media.PixelTranslators;
import com.opentok.sdp.MediaDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.jcodec.codecs.h264.io.model.HRDParameters;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAvcEncoder extends AbstractCodec<byte[], byte[], Void, Void> {

  private static Logger logger = LoggerFactory.getLogger("opentok-avc-enc");

  private PixelTranslators.PixelTranslator pixelTranslator;
  /**
   * Reuses delivered output arrays; a buffer is returned here only when the frame listener reports
   * it is done with the data.
   */
  private ConcurrentLinkedQueue<byte[]> pixelBufferPool = new ConcurrentLinkedQueue<byte[]>();
  /**
   * Null until the first codec-config output is parsed; while either parameter set is null,
   * encoded frames are dropped rather than delivered.
   */
  private byte[] sps;
  private byte[] pps;

  private AndroidPipelineConfigurator.Config config;
  private MediaCodec mediaCodec;
  private EncodedFrameListener frameListener;
  private AvcStreamParser.ParameterSetsListener parameterSetsListener;
  /**
   * Volatile so offerEncoder sees restart or close clearing it before it tries the lock.
   */
  private volatile boolean acceptData = false;

  private ReentrantLock encoderLock = new ReentrantLock();
  private MediaFormat mediaFormat;

  /**
   * Configures but does not start the codec at a fixed 320x240, 256000 bit/s and 15 fps, so
   * start() must run before offerEncoder does anything.
   */
  public AndroidAvcEncoder(AndroidPipelineConfigurator.Config codecConfig) {
    this.config = codecConfig;
    pixelTranslator = codecConfig.pixelTranslator;

    mediaCodec = MediaCodec.createByCodecName(codecConfig.encoderName);
    mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecConfig.encoderColorFormat);
    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2); // Seconds

    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  }

  public void start() {
    mediaCodec.start();
    acceptData = true;
  }

  /**
   * Clears acceptData first so new calls bail out, then waits on the lock for any running encode
   * before recreating the codec from the same stored format.
   */
  public void restart() {
    acceptData = false;
    encoderLock.lock();
    try {
      mediaCodec.stop();
      mediaCodec.release();
      mediaCodec = MediaCodec.createByCodecName(config.encoderName);
      mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      mediaCodec.start();
      acceptData = true;
    } finally {
      encoderLock.unlock();
    }
  }

  public AvcStreamParser.ParameterSetsListener getParameterSetsListener() {
    return parameterSetsListener;
  }

  public void setParameterSetsListener(AvcStreamParser.ParameterSetsListener parameterSetsListener) {
    this.parameterSetsListener = parameterSetsListener;
  }

  @Override
  public void close() {
    acceptData = false;
    encoderLock.lock();
    try {
      mediaCodec.stop();
      mediaCodec.release();
    } finally {
      encoderLock.unlock();
    }
  }

  @Override
  public String getMediaType() {
    return null;
  }

  @Override
  public void setMediaDescription(MediaDescription mediaDescription) {

  }

  @Override
  public MediaDescription getMediaDescription() {
    return null;
  }

  @Override
  public Class<byte[]> getInputEncodingFormat() {
    return null;
  }

  @Override
  public Class<byte[]> getOutputEncodingFormat() {
    return null;
  }

  @Override
  public Class<Void> getInputDecodingFormat() {
    return null;
  }

  @Override
  public Class<Void> getOutputDecodingFormat() {
    return null;
  }

  @Override
  public boolean canEncode() {
    return true;
  }

  @Override
  public boolean canDecode() {
    return false;
  }

  /**
   * A pooled array is reused only when its length equals the requested size; otherwise the polled
   * array is dropped and a fresh one allocated.
   */
  private byte[] getPixelBuffer(int bufferSize) {
    byte[] pixels = pixelBufferPool.poll();
    if (pixels == null || pixels.length != bufferSize) {
      pixels = new byte[bufferSize];
    }
    return pixels;
  }

  @Override
  public void offerEncoder(byte[] inputData) {
    if (!acceptData) {
      return;
    }

    // Frames arriving while another encode, restart or close holds the lock are skipped instead of
    // queued.
    if (!encoderLock.tryLock()) {
      return;
    }

    try {
      // Rechecked under the lock because restart or close may have cleared the flag between the
      // first check and acquiring it.
      if (!acceptData) {
        return;
      }
      ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
      // A zero timeout makes both dequeue calls non-blocking, so a busy codec just drops this
      // input.
      int inBufferIndex = mediaCodec.dequeueInputBuffer(0);

      if (inBufferIndex >= 0) {
        ByteBuffer inputBuffer = inputBuffers[inBufferIndex];
        inputBuffer.clear();
        if (inputBuffer.remaining() >= inputData.length) {
          pixelTranslator.copyToByteBuffer(inputBuffer, inputData);
        } else {
          logger.warn(String.format("input size mismatch expected %d got %d", inputBuffer.remaining(), inputData.length));
        }

        // The queued size is the position after copying; on the size-mismatch branch nothing was
        // copied after clear(), so an empty buffer is queued.
        mediaCodec.queueInputBuffer(inBufferIndex, 0, inputBuffer.position(), 0, 0);
      }

      ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      int outBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

      // Drains every output ready now, since each call feeds one input but the codec may hold
      // several finished outputs.
      while (outBufferIndex >= 0) {

        ByteBuffer outBuffer = outputBuffers[outBufferIndex];
        outBuffer.position(bufferInfo.offset);
        outBuffer.limit(bufferInfo.offset + bufferInfo.size);
        byte[] outData = getPixelBuffer(bufferInfo.size);
        outBuffer.get(outData);

        if (sps != null && pps != null) {
          ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
          // Replace the leading start code with the payload length
          frameBuffer.putInt(bufferInfo.size-4);
          // The listener must be set before parameter sets arrive; a null listener throws, and the
          // catch then closes the codec.
          if (frameListener.onFrameReceived( new EncodedFrameListener.EncodedFrame(outData, 0, outData.length, 0, 0))) {
            recycleEncoderOutput(outData);
          }
        } else {
          // Codec config output carries the SPS and PPS
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
            ByteBuffer frameBuffer = ByteBuffer.wrap(outData);

            // The config buffer is expected as start code, SPS, start code, PPS; reading the first
            // int moves past the leading start code.
            int sync = frameBuffer.getInt();
            if (sync == 0x00000001) {
              System.out.println("parsing sps/pps");
            } else {
              System.out.println("something is amiss?");
            }

            int ppsStart = 0;
            // Skip to the start code that precedes the PPS
            while (frameBuffer.get() != 0 || frameBuffer.get() != 0 || frameBuffer.get() != 0 || frameBuffer.get() != 1);
            // The scan consumes the second start code, so ppsStart is the first PPS byte; with a
            // 10-byte SPS it is 4 + 10 + 4 = 18.
            ppsStart = frameBuffer.position();

            // Subtracting both four-byte start codes gives the SPS length, 18 - 8 = 10 in that
            // example, copied from offset 4.
            sps = new byte[ppsStart - 8];
            System.arraycopy(outData, 4, sps, 0, sps.length);

            sps = setSpsLowDelay(sps);

            // The PPS runs from ppsStart to the end of the config output.
            pps = new byte[outData.length - ppsStart];
            System.arraycopy(outData, ppsStart, pps, 0, pps.length);

            if (parameterSetsListener != null) {
              parameterSetsListener.avcParametersSetsEstablished(sps, pps);
            }
          }
        }

        // Released in both branches so the codec can reuse the slot; outData has already been
        // copied out.
        mediaCodec.releaseOutputBuffer(outBufferIndex, false);
        outBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
      }

    } catch (Throwable t) {
      t.printStackTrace();
      // ReentrantLock lets close() take the lock this thread already holds, so a failure stops and
      // releases the codec right here.
      close();
    } finally {
      encoderLock.unlock();
    }
  }

  /**
   * Parses the SPS after its one-byte NAL header, forces VUI, bitstream-restriction and HRD
   * fields, then writes the header byte back in front of the re-serialised SPS; on IOException the
   * input array is returned unchanged.
   */
  private static byte[] setSpsLowDelay(byte[] sps) {
    try {
      logger.debug("parsing sps");
      SeqParameterSet sps2 = SeqParameterSet.read(new ByteArrayInputStream(sps, 1, sps.length-1));

      logger.debug("modifying sps");

      if (sps2.vuiParams == null) {
        sps2.vuiParams = new VUIParameters();
      }

      sps2.vuiParams.low_delay_hrd_flag = true;
      sps2.vuiParams.timing_info_present_flag = false;

      sps2.vuiParams.sar_height = 0;
      sps2.vuiParams.sar_width = 0;
      sps2.vuiParams.video_signal_type_present_flag = true;
      sps2.vuiParams.video_format = 2;
      sps2.vuiParams.timing_info_present_flag = false;
      sps2.vuiParams.num_units_in_tick = 642857;
      sps2.vuiParams.time_scale = 18000000;
      sps2.vuiParams.fixed_frame_rate_flag = false;
      sps2.vuiParams.low_delay_hrd_flag = true;
      sps2.vuiParams.pic_struct_present_flag = true;

      if (sps2.vuiParams.bitstreamRestriction == null) {
        sps2.vuiParams.bitstreamRestriction = new VUIParameters.BitstreamRestriction();
      }

      sps2.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
      sps2.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
      sps2.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
      sps2.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 8;
      sps2.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 8;
      sps2.vuiParams.bitstreamRestriction.num_reorder_frames = 0;
      sps2.vuiParams.bitstreamRestriction.max_dec_frame_buffering = 1;

      if (sps2.vuiParams.vclHRDParams == null) {
        sps2.vuiParams.vclHRDParams = new HRDParameters();
      }

      sps2.vuiParams.vclHRDParams.cpb_cnt_minus1 = 0;
      sps2.vuiParams.vclHRDParams.bit_rate_scale = 0;
      sps2.vuiParams.vclHRDParams.cpb_size_scale = 0;

      sps2.vuiParams.vclHRDParams.initial_cpb_removal_delay_length_minus1 = 31;
      sps2.vuiParams.vclHRDParams.cpb_removal_delay_length_minus1 = 17;
      sps2.vuiParams.vclHRDParams.dpb_output_delay_length_minus1 = 17;
      sps2.vuiParams.vclHRDParams.time_offset_length = 24;

      // One-element arrays match cpb_cnt_minus1 = 0, that is, a single CPB specification.
      sps2.vuiParams.vclHRDParams.bit_rate_value_minus1 = new int[1];
      sps2.vuiParams.vclHRDParams.cpb_size_value_minus1 = new int[1];
      sps2.vuiParams.vclHRDParams.cbr_flag = new boolean[1];

      // The NAL HRD parameters share the same object as the VCL ones, so both sections are written
      // with identical values.
      sps2.vuiParams.nalHRDParams = sps2.vuiParams.vclHRDParams;

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(sps[0]);
      sps2.write(os);

      return os.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return sps;
  }

  @Override
  public byte[] pollEncoder() {
    return null;
  }

  @Override
  public void recycleEncoderOutput(byte[] unusedResult) {
    pixelBufferPool.offer(unusedResult);
  }

  @Override
  public void offerDecoder(Void input) {

  }

  @Override
  public Void pollDecoder() {
    return null;
  }

  @Override
  public void recycleDecoderOutput(Void unusedResult) {

  }

  public void setFrameListener(EncodedFrameListener frameListener) {
    this.frameListener = frameListener;
  }

}
