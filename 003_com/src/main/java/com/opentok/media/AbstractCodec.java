package com.opentok.media;

public abstract class AbstractCodec<InEnc, OutEnc, InDec, OutDec>
		implements Codec<InEnc, OutEnc, InDec, OutDec> {

	public interface EncoderMonitor {
		public void onEncoderCanPoll();
	}

	public interface DecoderMonitor {
		public void onDecoderCanPoll();
	}

	private EncoderMonitor encoderMonitor;
	private DecoderMonitor decoderMonitor;

	public void attachEncoderMonitor(EncoderMonitor monitor) {
		this.encoderMonitor = monitor;
	}

	protected void signalEncoderMonitor() {
		if (null != encoderMonitor) {
			encoderMonitor.onEncoderCanPoll();
		}
	}

	public void attachDecoderMonitor(DecoderMonitor monitor) {
		this.decoderMonitor = monitor;
	}

	protected void signalDecoderMonitor() {
		if (null != decoderMonitor) {
			decoderMonitor.onDecoderCanPoll();
		}
	}
	
	@Override
	public void close() {
		// Subclasses may override this to provide their own implementation, but they should call
		// super.close() to ensure that the decoder monitor and encoder monitor set to null
		this.decoderMonitor = null;
		this.encoderMonitor = null;
	}
}
