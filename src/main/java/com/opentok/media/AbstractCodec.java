package com.opentok.media;

/**
 * Holds at most one encoder monitor and one decoder monitor. Attaching replaces the previous one,
 * and null detaches it.
 */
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

	/**
	 * connect an encoder monitor to this codec.
	 * When this codec wants to notify its owner client that
	 * the encoder is ready again, it invokes the EncoderMonitor methods
	 * on the attached monitor.
	 * @param monitor
	 */
	public void attachEncoderMonitor(EncoderMonitor monitor) {
		this.encoderMonitor = monitor;
	}

	/**
	 * Does nothing when no monitor is attached. The monitor runs on the thread that signals.
	 */
	protected void signalEncoderMonitor() {
		if (null != encoderMonitor) {
			encoderMonitor.onEncoderCanPoll();
		}
	}

	/**
	 * connect a decoder monitor to this codec.
	 * When this codec wants to notify its owner client that
	 * the decoder is ready again, it invokes the DecoderMonitor methods
	 * on the attached monitor.
	 * @param monitor
	 */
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
