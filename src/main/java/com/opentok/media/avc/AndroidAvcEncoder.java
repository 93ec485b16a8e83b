/*
 * Wraps an Android MediaCodec H.264 encoder fixed at 320x240, 192 kbit/s, 15 fps and a one-second
 * key-frame interval. Raw frames enter through offerEncoder, which copies each one into a codec
 * input buffer with the configured pixel translator and then drains every output that is ready.
 * Until SPS and PPS are known, codec-config output is split into the two sets, the SPS is
 * rewritten with low-delay VUI and HRD fields via jcodec, and both are handed to the
 * parameter-sets listener. After that, each output has its start code replaced by a length prefix
 * and is pushed to the frame listener. A lock and the volatile acceptData flag keep offerEncoder
 * off the codec while restart or close replaces or releases it, and every refused frame is
 * reported to the statistics publisher.
 */
package com.opentok.media.avc;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.opentok.media.AbstractCodec;
import com.opentok.media.AndroidPipelineConfigurator;
import com.opentok.media.EncodedFrameListener;
import com.opentok.media.PixelTranslators;
import com.opentok.sdp.MediaDescription;
import com.opentok.stat.PublisherStatistics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.jcodec.codecs.h264.io.model.HRDParameters;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder only: the format and description accessors return null and the decode side does nothing.
 */
public class AndroidAvcEncoder extends AbstractCodec<byte[], byte[], Void, Void> {

	private static Logger logger = LoggerFactory.getLogger("opentok-avc-enc");
	
	private EncodedFrameListener frameListener;
	private MediaCodec mediaCodec;
	/**
	 * Holds output arrays handed back after delivery; getPixelBuffer reuses one only when its
	 * length matches.
	 */
	private ConcurrentLinkedQueue<byte[]> pixelBufferPool;
	/**
	 * Stored without start codes; while either is null, output is scanned for codec config instead
	 * of being forwarded.
	 */
	private byte[] sps;
	private byte[] pps;
	private AvcStreamParser.ParameterSetsListener parameterSetsListener;
	/**
	 * Checked before and after taking the lock, so frames are dropped cheaply while the codec is
	 * swapped or closed.
	 */
	private volatile boolean acceptData = false;
	/**
	 * offerEncoder only tries this lock, so a frame that arrives during restart or close is
	 * dropped rather than blocking.
	 */
	private ReentrantLock encoderLock = new ReentrantLock();
	/**
	 * Kept so restart can configure the new codec with identical settings.
	 */
	private MediaFormat mediaFormat;
	private PixelTranslators.PixelTranslator pixelTranslator;
	private AndroidPipelineConfigurator.Config config;
	/**
	 * offerEncoder calls this without a null check, so set it before frames arrive.
	 */
	public PublisherStatistics networkPublisher;
	
	public AndroidAvcEncoder(AndroidPipelineConfigurator.Config cfg) throws IOException {
		pixelBufferPool = new ConcurrentLinkedQueue<byte[]>();
		config = cfg;
		pixelTranslator = config.pixelTranslator;
		mediaCodec = MediaCodec.createByCodecName(cfg.encoderName);
		mediaFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, cfg.encoderColorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		mediaFormat.setInteger("stride", 320);
		mediaFormat.setInteger("slice-height", 240);
		mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * Until this runs acceptData is false and every offered frame counts as dropped.
	 */
	public void start() {
		mediaCodec.start();
		acceptData = true;
	}
	
	public void restart() {
		// Cleared before locking so frames arriving meanwhile are dropped at once instead of
		// waiting.
		acceptData = false;
		encoderLock.lock();
		try {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = MediaCodec.createByCodecName(config.encoderName);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// the new codec gives its own parameter sets first
			sps = null;
			pps = null;
			mediaCodec.start();
			acceptData = true;
		} catch (IOException e) {
			// acceptData stays false here, so frames keep being dropped until a later restart
			// succeeds.
			logger.warn("cannot restart the avc encoder", e);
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
	public void setMediaDescription(MediaDescription description) {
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
	 * A polled array of the wrong size is discarded: with a 1200-byte array pooled, a request for
	 * 900 allocates a new array and the 1200-byte one is gone.
	 */
	private byte[] getPixelBuffer(int length) {
		byte[] buffer = pixelBufferPool.poll();
		if ((null == buffer) || (buffer.length != length)) {
			buffer = new byte[length];
		}
		return buffer;
	}

	@Override
	public void offerEncoder(byte[] data) {
		if (!acceptData) {
			networkPublisher.didDropFrame();
			return;
		}
		
		try {
			// acceptData is checked again because restart or close may have cleared it between the
			// first check and this point.
			if (!encoderLock.tryLock() || !acceptData) {
				networkPublisher.didDropFrame();
				return;
			}
			
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			// With timeout 0, a frame is skipped when no input buffer is free, but ready output is
			// still drained below.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				if (inputBuffer.remaining() != data.length) {
							logger.warn(String.format("input size mismatch expected %d got %d"
									, inputBuffer.remaining(), data.length));
				}
				
				// A frame larger than the buffer is not copied; the queued size is whatever
				// position the buffer holds.
				if (inputBuffer.remaining() >= data.length) {
					pixelTranslator.copyToByteBuffer(inputBuffer, data);
				}
				
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), 0, 0);
			}

			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			// Drains without waiting; any negative index, including format or buffer-change
			// signals, ends the loop.
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				byte[] outData = getPixelBuffer(bufferInfo.size);
				outputBuffer.get(outData);

				if ((null != sps) && (null != pps)) {
					// A 1504-byte output beginning 00 00 00 01 gets the prefix 1500, the bytes
					// after the four-byte header.
					ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
					// replace the leading start code with the length of the NAL unit
					frameBuffer.putInt(bufferInfo.size-4);
					// True lets the array return to the pool at once; otherwise it is not pooled
					// here.
					if (frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(outData, 0, outData.length, 0, 0))) {
						recycleEncoderOutput(outData);
					}
				} else {
					// Codec config output carries the SPS and PPS
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
						ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
						// A value of 1 means the output starts with 00 00 00 01; either way the
						// result is only printed.
						int startCode = frameBuffer.getInt();
						if (startCode == 1) {
							System.out.println("parsing sps/pps");
						} else {
							System.out.println("something is amiss?");
						}
						
						// skip to the start code that precedes the PPS
						int ppsIndex = 0;
						while (!(frameBuffer.get() == 0 && frameBuffer.get() == 0 && frameBuffer.get() == 0 && frameBuffer.get() == 1));
						// The position sits just past the second start code, so the PPS runs from
						// here to the end.
						ppsIndex = frameBuffer.position();
						
						// For 22 bytes laid out as start code, 10-byte SPS, start code, 4-byte
						// PPS: ppsIndex is 18, the SPS gets 18-8 = 10 bytes from offset 4 and the
						// PPS 22-18 = 4 bytes.
						sps = new byte[ppsIndex - 8];
						System.arraycopy(outData, 4, sps, 0, sps.length);
						sps = setSpsLowDelay(sps);
						
						pps = new byte[outData.length - ppsIndex];
						System.arraycopy(outData, ppsIndex, pps, 0, pps.length);
						if (null != parameterSetsListener) {
							parameterSetsListener.avcParametersSetsEstablished(sps, pps);
						}
					}
				}
				// Config buffers are released too, once their bytes are copied out.
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			}

		} catch (Throwable t) {
			// The codec is closed and acceptData left false, so later frames are dropped until
			// restart.
			t.printStackTrace();
			close();
		} finally {
			// An early return after a failed tryLock reaches here without holding the lock, so
			// unlocking unconditionally would throw.
			if (encoderLock.isHeldByCurrentThread()) {
				encoderLock.unlock();
			}
		}	
	}
	
	/**
	 * Parses the SPS, forces VUI timing, bitstream-restriction and HRD fields, then re-serializes
	 * it behind the original header byte; an IOException returns the input unchanged.
	 */
	private static byte[] setSpsLowDelay(byte[] oldSps) {
		try {
			logger.debug("parsing sps");
			// Offset 1 skips the one-byte NAL header, which jcodec does not read.
			SeqParameterSet spsParsed = SeqParameterSet.read(ByteBuffer.wrap(oldSps, 1, oldSps.length - 1));
			logger.debug("modifying sps");
			if (null == spsParsed.vuiParams) {
				spsParsed.vuiParams = new VUIParameters();
			}
			spsParsed.vuiParams.low_delay_hrd_flag = true;
			spsParsed.vuiParams.timing_info_present_flag = false;
			spsParsed.vuiParams.sar_height = 0;
			spsParsed.vuiParams.sar_width = 0;
			
			spsParsed.vuiParams.video_signal_type_present_flag = true;
			spsParsed.vuiParams.video_format = 2;
			spsParsed.vuiParams.timing_info_present_flag = false;
			spsParsed.vuiParams.num_units_in_tick = 642857;
			spsParsed.vuiParams.time_scale = 18000000;
			spsParsed.vuiParams.fixed_frame_rate_flag = false;
			spsParsed.vuiParams.low_delay_hrd_flag = true;
			spsParsed.vuiParams.pic_struct_present_flag = true;
			
			if (null == spsParsed.vuiParams.bitstreamRestriction) {
				spsParsed.vuiParams.bitstreamRestriction = new VUIParameters.BitstreamRestriction();
			}
			spsParsed.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
			spsParsed.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
			spsParsed.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
			spsParsed.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 8;
			spsParsed.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 8;
			spsParsed.vuiParams.bitstreamRestriction.num_reorder_frames = 0;
			spsParsed.vuiParams.bitstreamRestriction.max_dec_frame_buffering = 1;
			
			if (null == spsParsed.vuiParams.vclHRDParams) {
				spsParsed.vuiParams.vclHRDParams = new HRDParameters();
			}
			spsParsed.vuiParams.vclHRDParams.cpb_cnt_minus1 = 0;
			spsParsed.vuiParams.vclHRDParams.bit_rate_scale = 0;
			spsParsed.vuiParams.vclHRDParams.cpb_size_scale = 0;
			spsParsed.vuiParams.vclHRDParams.initial_cpb_removal_delay_length_minus1 = 31;
			spsParsed.vuiParams.vclHRDParams.cpb_removal_delay_length_minus1 = 17;
			spsParsed.vuiParams.vclHRDParams.dpb_output_delay_length_minus1 = 17;
			spsParsed.vuiParams.vclHRDParams.time_offset_length = 24;
			spsParsed.vuiParams.vclHRDParams.bit_rate_value_minus1 = new int[1];
			spsParsed.vuiParams.vclHRDParams.cpb_size_value_minus1 = new int[1];
			spsParsed.vuiParams.vclHRDParams.cbr_flag = new boolean[1];
			// The NAL HRD parameters share the same object, so both carry identical values.
			spsParsed.vuiParams.nalHRDParams = spsParsed.vuiParams.vclHRDParams;
			ByteArrayOutputStream spsModifiedStream = new ByteArrayOutputStream();
			spsModifiedStream.write(oldSps[0]);
			// The 64 spare bytes leave room for the VUI fields added above.
			ByteBuffer spsModifiedBuffer = ByteBuffer.allocate(oldSps.length + 64);
			spsParsed.write(spsModifiedBuffer);
			// Only the bytes written so far, up to the buffer position, are appended.
			spsModifiedStream.write(Arrays.copyOf(spsModifiedBuffer.array(), spsModifiedBuffer.position()));
			return spsModifiedStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return oldSps;
		}
	}
	
	@Override
	public byte[] pollEncoder() {
		// Output is pushed to the frame listener, never pulled here.
		return null;
	}

	@Override
	public void recycleEncoderOutput(byte[] output) {
		// Arrays are pooled with no size check; getPixelBuffer drops mismatched ones later.
		pixelBufferPool.offer(output);
	}

	@Override
	public void offerDecoder(Void data) {}

	@Override
	public Void pollDecoder() {
		return null;
	}

	@Override
	public void recycleDecoderOutput(Void output) {}
	
	public void setFrameListener(EncodedFrameListener listener) {
		// Called without a null check once SPS and PPS exist, so set it before start.
		frameListener = listener;
	}
	
	public void setNetworkPublisher(PublisherStatistics publisher) {
		networkPublisher = publisher;
	}
	
}
