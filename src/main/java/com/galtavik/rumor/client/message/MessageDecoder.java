/*
 * Splits MINA's accumulated byte stream into Message objects, emitting one Message per complete
 * length-prefixed frame.
 */
package com.galtavik.rumor.client.message;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MessageDecoder extends CumulativeProtocolDecoder {
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer buffer,
							   ProtocolDecoderOutput out) throws Exception {
		// Returning false keeps partial bytes buffered until the 4-byte length prefix and its full
		// payload have arrived; returning true makes MINA try to decode again.
		if (buffer.prefixedDataAvailable(4)) {
			out.write(Message.decode(buffer));
			return true;
		}
		return false;
	}

}
