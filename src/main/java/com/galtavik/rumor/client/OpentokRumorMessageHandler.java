package com.galtavik.rumor.client;

import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The payload maps are cast to typed maps without checks throughout this class, so the unchecked
 * warnings are silenced here once.
 */
@SuppressWarnings("unchecked")
public class OpentokRumorMessageHandler {
	private final static Logger log = LoggerFactory.getLogger("opentok-signal");
	private IOpentokRumorClientHandler handler;
	
	public OpentokRumorMessageHandler(IOpentokRumorClientHandler handler) {
		super();
		this.handler = handler;
	}

	public IOpentokRumorClientHandler getHandler() {
		return handler;
	}

	public void setHandler(IOpentokRumorClientHandler handler) {
		this.handler = handler;
	}

	/**
	 * Processes all incoming RaptorMessages. Directs all messages to their
	 * appropriate message handlers.
	 */
	public void handleRaptorMessage(String addresses[], RaptorMessage message) {
		log.debug("handleRaptorMessage: " + message.toString());
		// Each branch calls the handler, so a handler must be set before messages arrive. APPSTATE
		// and ARCHIVE are only logged and then dropped.
		switch(message.getType()) {
		case RPC_RESPONSE:
			handleRPCResponseMessage(addresses, message);
			break;
		case CONNECTION:
			handleConnectionMessage(addresses, message);
			break;
		case CONNECTIONCOUNT:
			handleConnectionCountMessage(addresses, message);
			break;
		case STREAM:
			handleStreamMessage(addresses, message);
			break;
		case APPSTATE:
			// TODO: Implement this!
			log.warn("APP STATE IS NOT CURRENTLY IMPLEMENTED!");
			break;
		case ARCHIVE:
			// TODO: Implement this!
			log.warn("ARCHIVING IS NOT CURRENTLY IMPLEMENTED!");
			break;
		case MODERATION:
			handleModerationMessage(addresses, message);
			break;
		case SIGNAL:
			handleSignalMessage(addresses, message);
			break;
		case JSEP:
			handleJSEPMessage(addresses, message);
			break;
		default:
			log.error("Invalid RaptorMessage type (" + message.getType() + ")");
			break;
		}
	}
	
	
	/**
	 * Handle RPC Response messages. Sends the client data about the result
	 */
	private void handleRPCResponseMessage(String addresses[], RaptorMessage message) {
		// Only CONNECT and STATE responses are handled; anything else is logged.
		switch (message.getAction()) {
		case CONNECT:
			// The first address is taken as the connection id. With no addresses it is empty, and
			// the handler is then not notified of the CONNECT response at all.
			String connectionId = addresses.length > 0 ? addresses[0] : "";
			if (!connectionId.equals(""))
				handler.opentokClientReceivedSessionConnectResponse(connectionId,(String)message.getPayload().get("sessionId"), (Boolean)message.getPayload().get("connectSuccess"), (Integer)message.getPayload().get("reason"));
			break;
		case STATE:
			// "key" holds the session id and "value" the state map. The loop below needs "value"
			// to be present and to be a HashMap.
			String sessionId = (String)message.getPayload().get("key");
			HashMap<String, ?> stateMap = (HashMap<String, ?>)message.getPayload().get("value");
			SessionState state = new SessionState();
			// the connection count and a description of each stream, keyed by its id
			for (Map.Entry<String, ?> entry : stateMap.entrySet()) {
				// "actionId" is skipped and "connections" carries the count. Every other key is
				// treated as a stream id whose value describes that stream.
				if ("actionId".equals(entry.getKey()))
					continue;
				Map<String, Object> value = (Map<String, Object>) entry.getValue();
				// The count may arrive as a number or as text. Going through String.valueOf makes
				// both work, so 7 and "7" both give 7.
				if ("connections".equals(entry.getKey()))
					state.setConnectionCount(Integer.valueOf(String.valueOf(value.get("connectionsCount"))));
				else
					state.addStream(new StreamDescription(entry.getKey(), String.valueOf(value.get("creationTime")),
							Boolean.parseBoolean(String.valueOf(value.get("hasAudio"))), Boolean.parseBoolean(String.valueOf(value.get("hasVideo"))),
							(String) value.get("connectionId"), (String) value.get("fullName")));
			}
			// This uses the same first-address rule as CONNECT, but here the handler is called
			// even when the address list is empty.
			handler.opentokClientReceivedSessionState( addresses.length > 0 ? addresses[0] : "", sessionId, state);
			break;
		default:
			log.warn("An RPC_RESPONSE message of action " + message.getAction() + " went unhandled.");
			break;
		}
	}
	
	/**
	 * Processes all incoming CONNECTION messages. Attempts to determine if the
	 * message action was DELETE or CREATE.
	 */
	private void handleConnectionMessage(String addresses[], RaptorMessage message)
	{
		// The session id is the part before the "/" in an address.
		String sessionId = "";
		// Only the last address containing "/" counts, so "abc/xyz" gives "abc". If no address has
		// a "/", sessionId stays empty.
		for(int i = 0; i < addresses.length; i++) {
			if (addresses[i].indexOf("/") > -1) {
				sessionId = addresses[i].split("/")[0];
			}
		}
		// Pull out the payload!
		Map<String, Object> connection = (Map<String, Object>)message.getPayload().get("value");
		switch(message.getAction()) {
		case CREATE:
			handler.opentokClientReceivedConnectionCreated(sessionId, connection);
			break;
		case DELETE:
			handler.opentokClientReceivedConnectionDestroyed(sessionId, connection);
			break;
		default:
			log.error("Invalid CONNECTION message action " + message.getAction());
			break;
		}
	}
	
	/**
	 * Processes incoming CONNECTIONCOUNT messages, as the Rumor message is of
	 * action UPDATE, we simply notify the client of the new connection count.
	 */
	private void handleConnectionCountMessage(String addresses[], RaptorMessage message)
	{
		String sessionId = "";
		int connectionCount = 0;
		switch(message.getAction()) {
		case UPDATE:
			for(int i = 0; i < addresses.length; i++) {
				if (addresses[i].indexOf("/") > -1) // this is the session
					sessionId = addresses[i].split("/")[0];
			}
			// The count may be an Integer or a numeric String, and anything else is rejected
			// without notifying the handler. A non-numeric string makes parseInt throw
			// NumberFormatException.
			if (message.getPayload().get("value").getClass().equals(Integer.class)) {
				connectionCount = (Integer)message.getPayload().get("value");
			} else if (message.getPayload().get("value").getClass().equals(String.class)) {
				connectionCount = Integer.parseInt((String)message.getPayload().get("value"));
			} else {
				log.error("Invalid connectionCount value");
				return;
			}
			handler.opentokClientReceivedConnectionCountUpdate(sessionId, connectionCount);
			break;
		default:
			log.error("Invalid CONNECTIONCOUNT message action " + message.getAction());
			break;
		}
	}
	
	/**
	 * Processes incoming STREAM messages.
	 */
	private void handleStreamMessage(String addresses[], RaptorMessage message)
	{
		// The session id is the part before the "/" in an address.
		String sessionId = "";
		for(int i = 0; i < addresses.length; i++) {
			if (addresses[i].indexOf("/") > -1) // this is the session
				sessionId = addresses[i].split("/")[0];;
		}
		// Grab the payload for this message, it has the stream info!
		Object unsafeUncastedObject = message.getPayload().get("value");
		// The runtime class is logged before the cast, so a ClassCastException on the next line
		// can be traced to the payload shape.
		log.info("I'm about to make an unsafe cast with " + unsafeUncastedObject.getClass().getName());
		Map<String, Object> streamMap = (Map<String, Object>)message.getPayload().get("value");
		// The stream id comes from "serial" and the creation time is fixed at "0". The stream is
		// built before the session id is checked.
		StreamDescription stream = new StreamDescription((String)streamMap.get("serial"), "0", addresses.length > 0 ? addresses[0] : ""); // TODO: determine if we'll need creation time from message
		// Without a session id, neither creation nor deletion is reported to the handler.
		if (sessionId == null || sessionId.equals("")) {
			log.error("Unable to determine sessionId for stream message!");
		} else {
			// Determine what to do with this message based on its type.
			switch (message.getAction()) {
			case CREATE:
				handler.opentokClientReceivedStreamCreated(sessionId, stream);
				break;
			case DELETE:
				handler.opentokClientReceivedStreamDestroyed(sessionId, stream);
				break;
			default:
				log.error("Invalid STREAM message action " + message.getAction());
				break;
			}
		}
	}
	
	/**
	 * Process incoming MODERATION messages. Messages are either FORCE_DISCONNECT or FORCE_UNPUBLISH.
	 */
	private void handleModerationMessage(String addresses[], RaptorMessage message)
	{
		String connectionId, streamId;
		// The payload must carry a "connectionId" and, for FORCE_UNPUBLISH, a "streamId"
		switch (message.getAction()) {
		// A missing or empty id ends the call with only an error log and no callback.
		case FORCE_DISCONNECT:
			connectionId = (String)message.getPayload().get("connectionId");
			if (connectionId == null || connectionId.equals("")) {
				log.error("FORCE_DISCONNECT ERROR: connectionId must be provided");
				return;
			}
			handler.opentokClientReceivedForceDisconnect(connectionId);
			break;
		case FORCE_UNPUBLISH:
			connectionId = (String)message.getPayload().get("connectionId");
			streamId = (String)message.getPayload().get("streamId");
			if (connectionId == null || connectionId.equals("")) {
				log.error("FORCE_UNPUBLISH ERROR: connectionId must be provided");
				return;
			}
			if (streamId == null || streamId.equals("")) {
				log.error("FORCE_UNPUBLISH ERROR: streamId must be provided");
				return;
			}
			handler.opentokClientReceivedForceUnpublish(connectionId, streamId);
			break;
		default:
			log.error("Invalid MODERATION message action " + message.getAction());
			break;
		}

	}
	
	/**
	 * Processes incoming SIGNAL messages
	 */
	private void handleSignalMessage(String addresses[], RaptorMessage message) {
		// The whole payload is passed on. fromAddress is null if the payload has no such key.
		String fromAddress = (String)message.getPayload().get("fromAddress");
		handler.opentokClientReceivedSignalMessage(fromAddress, addresses, message.getPayload());
	}
	
	/**
	 * Processes incoming JSEP messages
	 */
	private void handleJSEPMessage(String addresses[], RaptorMessage message) {
		String fromAddress = (String)message.getPayload().get("fromAddress");
		// Each JSEP action goes to its own callback with the same three arguments. Unknown actions
		// are logged only.
		switch (message.getAction()) {
		case OFFER:
			handler.opentokClientReceivedJSEPOfferMessage(fromAddress, addresses, message.getPayload());
			break;
		case ANSWER:
			handler.opentokClientReceivedJSEPAnswerMessage(fromAddress, addresses, message.getPayload());
			break;
		case PRANSWER:
			handler.opentokClientReceivedJSEPPRAnswerMessage(fromAddress, addresses, message.getPayload());
			break;
		case CANDIDATE:
			handler.opentokClientReceivedJSEPCandidateMessage(fromAddress, addresses, message.getPayload());
			break;
		case SUBSCRIBE:
			handler.opentokClientReceivedJSEPSubscribeMessage(fromAddress, addresses, message.getPayload());
			break;
		default:
			log.error("Invalid JSEP message action " + message.getAction());
			break;
		}
	}
	
}
