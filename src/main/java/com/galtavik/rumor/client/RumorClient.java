package com.galtavik.rumor.client;

import com.galtavik.rumor.client.message.Message;
import com.galtavik.rumor.client.message.MessageCodecFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is both the public client and the MINA IoHandler of its own connector, so the
 * session callbacks below run on MINA threads.
 */
public class RumorClient implements IoHandler, IRumorClient {
	public enum RumorClientConnectionStatus {
		RumorClientConnectionStatusDisconnected,
		RumorClientConnectionStatusConnecting,
		RumorClientConnectionStatusConnected,
		RumorClientConnectionStatusFailed
	};
	/**
	 * This is null until connect() runs. It is then set to Connecting in connect(), Connected in
	 * sessionOpened and Failed in sessionClosed.
	 */
	public RumorClientConnectionStatus connectionStatus;
	public boolean isConnected() {
		return connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusConnected;
	}
	
	private final static Logger log = LoggerFactory.getLogger("opentok-signal");
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int PORT = 5560;
	private SocketConnector socket;
	private IoSession connection;
	private int connectionAttempt;
	private String messagingServer; 
	private List<String> messagingServerList;
	
	private int currentServerIndex = 0;
	
	/**
	 * Object to be notified of connection events and received messages.
	 */
	private IRumorClientHandler handler;
	
	/**
	 * Creates a new RumorClient for the specified server; call connect() to connect.
	 * @param handler
	 * @param messagingServer
	 */
	public RumorClient(IRumorClientHandler handler, String messagingServer) {
		this.handler = handler;
		this.messagingServer = messagingServer;
		setupConnector();
	}

	/**
	 * The first server used is the one at currentServerIndex, which is 0 on a new instance. The
	 * list must not be empty.
	 */
	public void initRumor(IRumorClientHandler handler, List<String> messagingServers) {
		this.handler = handler;
		this.messagingServerList = messagingServers;
		this.messagingServer = messagingServers.get(currentServerIndex);
		setupConnector();
	}

	public void setMessagingServerList(List<String> messagingServerList) {
		this.messagingServerList = messagingServerList;
	}
	
	/**
	 * Configures the underlying socket connector.
	 */
	private void setupConnector() {
		try {
			socket = new NioSocketConnector();

			socket.setConnectTimeoutMillis(CONNECT_TIMEOUT);
			// in bytes
			socket.getSessionConfig().setReceiveBufferSize( 1024 * 1024 * 1000 );
			// The codec turns frames into Message objects for messageReceived and encodes the
			// Message objects passed to write().
			socket.getFilterChain().addLast("codec", new ProtocolCodecFilter( new MessageCodecFactory ()));

			socket.setHandler(this);
		} catch (Exception e) {
			log.error("Error: " + e);
		} 
	}
	
	public String getMessagingServerHostname() {
		return messagingServer;
	}
	
	/**
	 * Connects to the current Rumor server. If the attempt fails and a server list
	 * is set, cycles through the server list until a connection attempt succeeds,
	 * trying each server once; the last failure is thrown.
	 * @throws InterruptedException
	 */
	public void connect() throws InterruptedException {
		// With no list there is a single attempt. With n servers there are up to n attempts, each
		// going to the next server from the current index.
		int serversLeft = (null == messagingServerList) ? 1 : messagingServerList.size();
		// A closed session or an IOException disposes the connector, and a disposed connector
		// cannot connect again, so a new one is built.
		if (null == socket || socket.isDisposed()) {
			// closing the session disposed the connector: connect again with a new one
			setupConnector();
		}
		while (true) {
			connectionAttempt++;
			connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnecting;
			String host = this.messagingServer; 
			log.info("Connecting to " + host + ":" + PORT);
			ConnectFuture future = socket.connect(new InetSocketAddress(host, PORT));
			// await returns after the timeout even if the attempt is still pending. getSession
			// then yields null, which is treated as a failure.
			future.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
			try {
				// throws if the connection attempt failed
				IoSession session = future.getSession();
				if (null == session) {
					future.cancel();
					throw new RuntimeIoException("Timed out connecting to " + host + ":" + PORT);
				}
				return;
			} catch (RuntimeException e) {
				// Earlier failures move on to the next server, and the last failure is rethrown to
				// the caller.
				if (--serversLeft <= 0) {
					throw e;
				}
				retryConnectHandler(e);
			}
		}
	}

	/**
	 * Moves on to the next server in the list, waiting longer after each failed attempt.
	 */
	private void retryConnectHandler(Exception e) {
		log.error("Failed to connect: " + e.getMessage(), e);

		// This is reached only when a list is set, because without one the first failure is
		// rethrown. The index wraps to 0 after the last server.
		if (currentServerIndex < messagingServerList.size()-1) {
			currentServerIndex++;
		} else {
			currentServerIndex = 0;
		}
		messagingServer = messagingServerList.get(currentServerIndex);

		try {
			// The wait grows with each attempt: 3000 ms × attempt, so 3 s, then 6 s, then 9 s. An
			// interrupt only cuts the wait short, and the loop still goes on.
			Thread.sleep(CONNECT_TIMEOUT * connectionAttempt);
		} catch (InterruptedException ie) {
			log.debug("Interrupted while waiting to reconnect: " + ie.getMessage(), ie);
		}
	}

	/**
	 * Callback for when the session is started with a server. 
	 */
	@Override
	public void sessionOpened(IoSession ioSession) throws Exception {
		// The counter is reset here, so after a successful connection the next reconnect wait
		// starts again at 3 s.
		connectionAttempt = 0;
		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnected;
		connection = ioSession;

		log.info("Rumor is now connected to " + messagingServer );

		handler.rumorClientConnected(this);
	}

	/**
	 * Sends a message to the server this client is connected to.
	 * @param message
	 */
	public void sendMessage(Message message) {
		log.debug("Client sending message: " + message);
		try {
			// connection is null before sessionOpened and after disconnect(). Any exception,
			// including the one from a null connection, is only logged.
			connection.write(message);
		} catch (Exception e) {
			log.error("Exception while sending Rumor message: ",e);
		}
	}

	/**
	 * Passes a received and parsed message off to the handler
	 */
	@Override
	public synchronized void messageReceived(IoSession session, Object message) throws Exception {
		Message incomingMessage = (Message) message;

		if (incomingMessage != null) {
			log.debug("Received Message: " + incomingMessage.toString());
			handler.rumorClientMessageReceived( this, incomingMessage );
		} else {
			// We received a invalid message
			log.error("Received an invalid Rumor Message");	
		}
	}

	/**
	 * Handle exceptions that occur.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable t) throws Exception {
		log.error("Exception caught. " + t.getMessage(), t);
		// A socket error while connected is reported as a disconnect. Other IOExceptions close the
		// session and dispose the connector, which connect() then replaces.
		if ( isConnected() && t instanceof SocketException && null != handler) {
			handler.rumorClientDisconnected(this);
		} else if ( t instanceof IOException) {
			session.close(true);
			socket.dispose();
			log.error("Connection failed to  " + messagingServer);
		}
	}


	/**
	 * Handle sent messages. Nothing to do here.
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// disconnect() clears the handler before closing, so a close it causes returns here
		// without reporting a failure.
		if (null == handler) return;
		// The close completes before the connector is disposed and the handler is told.
		session.getCloseFuture().awaitUninterruptibly();
		socket.dispose();
		handler.rumorClientConnectionFailed(this);

		log.warn("Connection closed with " + messagingServer);

		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusFailed;

	}

	/**
	 * Handle session creation. Nothing to do here.
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}


	/**
	 * Handle session idle. Nothing to do here.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
	}

	/**
	 * The handler is notified and then cleared, so the sessionClosed raised by the close below
	 * returns early.
	 */
	public void disconnect() {
		if( handler != null ) {
			handler.rumorClientDisconnected( this );
			handler = null;
		}
		if( connection != null ) {
			connection.close(true);
			connection = null;
		}
		if( socket != null && !socket.isDisposed() ) {
			socket.dispose();
			socket = null;
		}
	}
}
