/*
 * Turns outgoing Message objects into the data written to the MINA session, the counterpart of
 * MessageDecoder.
 */
package com.galtavik.rumor.client.message;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MessageEncoder implements ProtocolEncoder{
	@Override
	public void encode(IoSession session, Object message,
					   ProtocolEncoderOutput out) throws Exception {		
		// Any object that is not a Message fails this cast with a ClassCastException.
		Message request  = (Message)message;
		out.write(request.encode());
	}

	@Override
	public void dispose(IoSession session) throws Exception {
		
	}

}
