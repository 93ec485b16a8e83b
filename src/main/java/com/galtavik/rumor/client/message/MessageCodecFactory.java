/*
 * Hands MINA the same MessageEncoder and MessageDecoder instances for every session, so all
 * sessions using one factory share those two objects.
 */
package com.galtavik.rumor.client.message;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec that reads and writes Rumor {@link Message} frames.
 */
public class MessageCodecFactory implements ProtocolCodecFactory {
	private final MessageEncoder encoder = new MessageEncoder();
	private final MessageDecoder decoder = new MessageDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
