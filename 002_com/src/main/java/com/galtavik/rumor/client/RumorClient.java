package com.galtavik.rumor.client;

import com.galtavik.rumor.client.message.Message;
import com.galtavik.rumor.client.message.MessageCodecFactory;
import com.galtavik.utils.OpentokUtility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import galtavik.org.apache.mina.core.RuntimeIoException;
import galtavik.org.apache.mina.core.future.CloseFuture;
import galtavik.org.apache.mina.core.future.ConnectFuture;
import galtavik.org.apache.mina.core.service.IoHandler;
import galtavik.org.apache.mina.core.session.IdleStatus;
import galtavik.org.apache.mina.core.session.IoSession;
import galtavik.org.apache.mina.filter.codec.ProtocolCodecFilter;
import galtavik.org.apache.mina.transport.socket.SocketConnector;
import galtavik.org.apache.mina.transport.socket.nio.NioSocketConnector;

public class RumorClient implements IoHandler, IRumorClient{
		
	public static enum RumorClientConnectionStatus {
		RumorClientConnectionStatusDisconnected,
		RumorClientConnectionStatusConnecting,
		RumorClientConnectionStatusConnected,
		RumorClientConnectionStatusFailed
	};
	
	private static final Logger log = LoggerFactory.getLogger ("opentok-signal");

	private static final int CONNECT_TIMEOUT = 3000;

	private static final int PORT = 5560;
			
	public RumorClientConnectionStatus connectionStatus;
	
	private String host;

	private SocketConnector socket;
	
	private IoSession connection;

	private int connectionAttempt;
	
	private List<String> messagingServerList;
	
	private int currentServerIndex = 0;
	
	private IRumorClientHandler handler;
	
	public boolean isConnected() {
		if (connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusConnected) return true;
		return false;
	}

	public void initRumor(IRumorClientHandler handler, List<String> messagingServers) {
		
		this.handler = handler;
		this.messagingServerList = messagingServers;
		this.setupConnector();
		
    }
	
	private void setupConnector() 
    {

        try {
        	socket = new NioSocketConnector();

            socket.setConnectTimeoutMillis(CONNECT_TIMEOUT);        
            socket.getSessionConfig ().setReceiveBufferSize (1000 * 1024 * 1024);
            socket.getFilterChain ().addLast ("codec", new ProtocolCodecFilter (new MessageCodecFactory ()));
            socket.setHandler (this);
            
        } catch (Exception e) {
            log.error ("Error: " + e);
        }
    }
	
	public void setMessagingServerList(List<String> messagingServerList) {
		this.messagingServerList = messagingServerList;
	}
	
	public String getMessagingHostName () {
		return messagingServerList.get(currentServerIndex);

	}

	public void connect () {
	
		while (true) 
		{
			try {
		            	
				connectionAttempt++;
				
				connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnecting;
				
	        	host = messagingServerList.get(currentServerIndex);
	        	
	        	log.info("Connecting to " + host + ":" + PORT);
	        	
	            ConnectFuture future = socket.connect (new InetSocketAddress( host, PORT));
	            
	            future.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
	            
	            // throws if the connection attempt failed
	            future.getSession();
	            
				break;
				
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
		
		if (currentServerIndex < messagingServerList.size() - 1) {
			currentServerIndex++;
		} else {
			currentServerIndex = 0;
		}

		try {
			Thread.sleep (CONNECT_TIMEOUT * connectionAttempt);

		} catch (InterruptedException interruptedException) {
			
			log.debug("Interrupted while waiting to reconnect: " + interruptedException.getMessage(), interruptedException);
		}
	}

	
    public void sessionOpened (IoSession ioSession) 
    throws Exception 
    {
        connectionAttempt = 0;
        connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnected;

        connection = ioSession;

    	log.info("Rumor is now connected to " + host);
    	
    	handler.rumorClientConnected(this);
    	
    	OpentokUtility.getHostName();
    }

    public void sendMessage (Message message)
    {
    	log.debug("Client sending message: " + message);
    	
        try {
            connection.write (message);
        } catch (Exception exception) {
            log.error ("Exception while sending Rumor message: ", exception);
        }
    }

    public synchronized void messageReceived (IoSession session, Object messageObject) throws Exception  
    {
    	Message message;
    	message = (Message) messageObject;
    	
        if (message != null) {                
            log.debug("Received Message: " + message.toString());

            handler.rumorClientMessageReceived (this, message);
        } else {
            // We received a invalid message
            log.error ("Received an invalid Rumor Message");
            
        }
    }
    
    public void exceptionCaught (IoSession session, Throwable cause) throws Exception 
    {
        log.error ("Exception caught. " + cause.getMessage(), cause);
        if(isConnected() && cause instanceof SocketException && handler != null) {
        	handler.rumorClientDisconnected(this);
        } else if (cause instanceof IOException) {
        	connection.getCloseFuture ().awaitUninterruptibly ();
            socket.dispose ();
            
            log.error("Connection failed to  " + messagingServerList.get(currentServerIndex));
            if (currentServerIndex < messagingServerList.size() - 1) {
				currentServerIndex++;
			} else {
				currentServerIndex = 0;
			}

			log.info("Retrying Rumor Connection to " + messagingServerList.get(currentServerIndex));
            setupConnector();
            this.connect();
        }
    }

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		
	}
	
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {

		CloseFuture c = session.getCloseFuture ();        
        c.awaitUninterruptibly ();
        socket.dispose ();
		
	    handler.rumorClientConnectionFailed(this);
		
        log.warn ("Connection failed to  " + messagingServerList.get(currentServerIndex));
        
        this.connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusFailed;
		
		if (currentServerIndex < messagingServerList.size() - 1) {
			currentServerIndex++;
		} else {
			currentServerIndex = 0;
		}

        log.info("Retrying Rumor Connection to " + messagingServerList.get(currentServerIndex));
        
		setupConnector();
		this.connect();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		
	}
	
	public void disconnect() {
		this.connection.close(true);
		if (this.socket != null && !this.socket.isDisposed()) {
			this.socket.dispose();
		}
	}

}
