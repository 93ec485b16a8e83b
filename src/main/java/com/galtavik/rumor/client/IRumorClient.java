package com.galtavik.rumor.client;

import com.galtavik.rumor.client.message.Message;

import java.util.List;

/**
 * Client Interface for Rumor
 */
public interface IRumorClient {

	/**
	 * @param handler The RumorClientHandler that will receive notification of connection events
	 * @param servers list of rumor servers defined as host-port (eg 'example.com:80')
	 */
	public abstract void initRumor(IRumorClientHandler handler, List<String> servers);

	/**
	 * Establishes a connection to the Rumor server
	 */
	public abstract void connect() throws InterruptedException;

	/**
	 * Sends message to server
	 * 
	 * @param message
	 *            a {@link Message} object containing the message string
	 */
	public abstract void sendMessage(Message message);

}
