package com.galtavik.rumor.client;

import com.galtavik.rumor.client.message.Message;
import com.galtavik.rumor.client.message.MessageCodecFactory;
import com.galtavik.utils.OpentokUtility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import galtavik.org.apache.mina.core.RuntimeIoException;
import galtavik.org.apache.mina.core.future.ConnectFuture;
import galtavik.org.apache.mina.core.service.IoHandler;
import galtavik.org.apache.mina.core.session.IdleStatus;
import galtavik.org.apache.mina.core.session.IoSession;
import galtavik.org.apache.mina.filter.codec.ProtocolCodecFilter;
import galtavik.org.apache.mina.transport.socket.SocketConnector;
import galtavik.org.apache.mina.transport.socket.nio.NioSocketConnector;

public class RumorClient implements IoHandler, IRumorClient {

	public enum RumorClientConnectionStatus {
		RumorClientConnectionStatusDisconnected, RumorClientConnectionStatusConnecting, RumorClientConnectionStatusConnected, RumorClientConnectionStatusFailed
	}

	private static final Logger log = LoggerFactory.getLogger("opentok-signal");
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int PORT = 5560;
	private String host;
	private SocketConnector socket;
	private IoSession connection;
	private int connectionAttempt;
	private List<String> messagingServerList;
	private int currentServerIndex = 0;
	private IRumorClientHandler handler;
	public RumorClientConnectionStatus connectionStatus;

	public boolean isConnected() {

		if (connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusConnected) {
			return true;
		} else {
			return false;
		}

	}

	public void initRumor(IRumorClientHandler handler, List<String> messagingServers) {
		this.handler = handler;
		messagingServerList = messagingServers;
		setupConnector();
	}

	private void setupConnector() {
		try {
			socket = new NioSocketConnector();
			socket.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		    socket.getSessionConfig().setReceiveBufferSize(1024*1024*1000); // in bytes
			socket.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
			socket.setHandler(this);
		} catch (Exception e) {
			log.error("Error: " + e);
		}
	}

	public void setMessagingServerList(List<String> messagingServerList) {
		this.messagingServerList = messagingServerList;
	}

	public String getMessagingHostName() {
		return messagingServerList.get(currentServerIndex);
	}

	/**
	 * Connects to the message server, cycling through the server list until
	 * a connection attempt succeeds.
	 */
	public void connect() {
		while (true) {
			try {
				connectionAttempt++;
				connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnecting;
				host = messagingServerList.get(currentServerIndex);
				log.info("Connecting to " + host + ":" + PORT);

				ConnectFuture cf = socket.connect(new InetSocketAddress(host, PORT));
				cf.await(CONNECT_TIMEOUT,TimeUnit.MILLISECONDS);
				cf.getSession();
				return;
			} catch (RuntimeIoException e) {
				retryConnectHandler(e);
			} catch (InterruptedException e) {
				retryConnectHandler(e);
			} catch (Exception e) {
				retryConnectHandler(e);
			}
		}
	}
	
	private void retryConnectHandler(Exception e) {
		log.error("Failed to connect: " + e.getMessage(), e);

		if (currentServerIndex < messagingServerList.size()-1) {
			currentServerIndex++;
		} else {
			currentServerIndex = 0;
		}

		try {
			Thread.sleep(CONNECT_TIMEOUT * connectionAttempt);
		} catch (InterruptedException ie) {
			log.debug("Interrupted while waiting to reconnect: " + ie.getMessage(), ie);
		}
	}

	/**
	 * Handle session opened.
	 */
	public void sessionOpened(IoSession ioSession) throws Exception {
		connectionAttempt = 0;
		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnected;
		this.connection = ioSession;
		log.info("Rumor is now connected to " + host);
		this.handler.rumorClientConnected(this);
		OpentokUtility.getHostName();
	}

	/**
	 * Sends a message to the MessageServer.
	 */
	public void sendMessage(Message message) {
		log.debug("Client sending message: " + message);
		try {
			connection.write(message);
		} catch (Exception e) {
			log.error("Exception while sending Rumor message: ", e);
		}
	}

	/**
	 * Handle incoming messages.
	 */
	public synchronized void messageReceived(IoSession session, Object message) throws Exception {
		Message incomingMessage = (Message) message;
		if (incomingMessage != null) {
			log.debug("Received Message: " + incomingMessage.toString());
			this.handler.rumorClientMessageReceived(this, incomingMessage);
		} else {
			log.error("Received an invalid Rumor Message");
		}
	}

	/**
	 * Handle exceptions that occur.
	 */
	public void exceptionCaught(IoSession session, Throwable t) throws Exception {
		log.error("Exception caught. " + t.getMessage(), t);
		if (t instanceof IOException) {
			connection.getCloseFuture().awaitUninterruptibly();
			socket.dispose();
			log.error("Connection failed to  " + messagingServerList.get(currentServerIndex));
			if (currentServerIndex < messagingServerList.size()-1) {
				currentServerIndex++;
			} else {
				currentServerIndex = 0;
			}
			log.info("Retrying Rumor Connection to " + messagingServerList.get(currentServerIndex));
			setupConnector();
			connect();
		}
	}

	/**
	 * Handle sent messages. Nothing to do here.
	 */
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	/**
	 * Handle session closing by reconnecting to the next server in the list.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		session.getCloseFuture().awaitUninterruptibly();
		socket.dispose();
		this.handler.rumorClientConnectionFailed(this);
		log.warn("Connection failed to  " + messagingServerList.get(currentServerIndex));
		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusFailed;

		if (currentServerIndex < messagingServerList.size()-1) {
			currentServerIndex++;
		} else {
			currentServerIndex = 0;
		}
		log.info("Retrying Rumor Connection to " + messagingServerList.get(currentServerIndex));
		setupConnector();
		connect();
	}

	/**
	 * Handle session creation. Nothing to do here.
	 */
	public void sessionCreated(IoSession session) throws Exception {
	}

	/**
	 * Handle session idle. Nothing to do here.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	}

}
