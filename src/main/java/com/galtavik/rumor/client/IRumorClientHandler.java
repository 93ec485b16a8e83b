package com.galtavik.rumor.client;

import com.galtavik.rumor.client.message.Message;

/**
 * Handler for events that will be triggered by rumor client
 */
public interface IRumorClientHandler {

	/**
	 * Handler for when rumor client has established connection with rumor
	 * server
	 *
	 * @param client
	 *            a {@link RumorClient} object
	 */
	public abstract void rumorClientConnected(RumorClient client);

	/**
	 * Handler for when rumor client has failed to connect with rumor server
	 *
	 * @param client
	 *            a {@link RumorClient} object
	 */
	public abstract void rumorClientConnectionFailed(RumorClient client);

	/**
	 * Handler for when rumor client has disconnected from rumor server
	 *
	 * @param client
	 *            a {@link RumorClient} object
	 */
	public abstract void rumorClientDisconnected(RumorClient client);

	/**
	 * Handler for when rumor client has received a message from rumor server
	 *
	 * @param client
	 *            a {@link RumorClient} object
	 * @param message
	 *            a {@link Message} object containing the message string
	 */
	public abstract void rumorClientMessageReceived(RumorClient client,
			Message message);

}
