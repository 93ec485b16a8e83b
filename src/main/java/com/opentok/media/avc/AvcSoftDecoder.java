/*
 * Decodes H.264 NAL units in software through H264Decoder and hands out the decoded pictures with
 * their size. setMediaDescription takes the base64 SPS and PPS from the SDP fmtp
 * sprop-parameter-sets and gives them to the decoder. offerDecoder passes each input straight
 * through and signals the decoder monitor when decodeFrame reports a frame. pollDecoder then reads
 * the next frame's width, height and pixels back from the same decoder, so decoded frames are held
 * there rather than in this class.
 */
package com.opentok.media.avc;

import android.util.Base64;

import com.opentok.media.h264dec.H264Decoder;
import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcSoftDecoder extends AvcDecoder {

	private static Logger logger = LoggerFactory.getLogger("opentok-avc-dec");
	
	private H264Decoder avcDecoder;
	
	public AvcSoftDecoder() {
		avcDecoder = new H264Decoder();
	}
	
	@Override
	public String getMediaType() {
		return "video";
	}

	@Override
	public void setMediaDescription(MediaDescription description) {
		Attribute fmtpAttribute = description.getAttribute("fmtp");
		if ((null == fmtpAttribute) || (null == fmtpAttribute.getValue())) {
			logger.warn("no fmtp attribute in media description");
			return;
		}
		// Given "sprop-parameter-sets=A,B", the split on the first '=' and then the first ','
		// yields sps "A" and pps "B"; the last complete match wins.
		String[] avcParameters = fmtpAttribute.getValue().split(";");
		String sps = null, pps = null;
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
		
		if ((null == sps) || (null == pps)) {
			logger.warn("no sprop-parameter-sets in fmtp attribute");
			return;
		}
		
		byte[] spsBytes;
		byte[] ppsBytes;
		try {
			// Malformed base64 throws IllegalArgumentException, caught so the decoder keeps
			// whatever parameter sets it had.
			spsBytes = Base64.decode(sps.getBytes(), Base64.DEFAULT);
			ppsBytes = Base64.decode(pps.getBytes(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			logger.warn("invalid sprop-parameter-sets in fmtp attribute");
			return;
		}
		
		logger.trace("sps.length="+spsBytes.length);
		logger.trace("pps.length="+ppsBytes.length);
		// A value such as "sprop-parameter-sets=," splits into two empty strings that decode to
		// zero bytes and are rejected here.
		if ((0 == spsBytes.length) || (0 == ppsBytes.length)) {
			logger.warn("empty sprop-parameter-sets in fmtp attribute");
			return;
		}
		
		// Reached only with non-empty SPS and PPS; every earlier return leaves the decoder
		// unchanged.
		avcDecoder.setSpsPps(spsBytes, ppsBytes);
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
		return true;
	}

	@Override
	public void offerEncoder(Void data) {}

	@Override
	public Void pollEncoder() {
		return null;
	}

	@Override
	public void recycleEncoderOutput(Void output) {}

	@Override
	public void offerDecoder(DecoderInput data) {
		// decodeFrame reports whether a finished frame is now available, and only then is the
		// monitor signalled.
		boolean frame = avcDecoder.decodeFrame(data.data, data.offset, data.length);
		
		if (frame) {
			signalDecoderMonitor();
		}
	}

	@Override
	public DecoderOutput pollDecoder() {
		// The size is read before getNextFrame is called and paired with the bitmap it returns; a
		// null bitmap means no frame, and null is returned.
		int width = avcDecoder.getNextFrameWidth();
		int height = avcDecoder.getNextFrameHeight();
		byte[] bitmap = avcDecoder.getNextFrame();
		if (null != bitmap) {
			return new DecoderOutput(bitmap, width, height);
		} else {
			return null;
		}
	}

	@Override
	public void recycleDecoderOutput(DecoderOutput output) {
	}

	@Override
	public void close() {
		super.close();
		// The software decoder is closed after the base class has finished its own close.
		avcDecoder.close();
	}

}
