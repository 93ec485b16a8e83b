package com.galtavik.rumor.client;

import com.galtavik.rumor.client.json.JsonDecoder;
import com.galtavik.rumor.client.json.JsonEncoder;
import com.galtavik.rumor.client.message.Message;
import com.galtavik.rumor.client.message.MessageType;
import com.galtavik.rumor.client.messagetypes.ConnectRequest;
import com.galtavik.rumor.client.messagetypes.KeyAction;
import com.galtavik.rumor.client.messagetypes.KeyMessage;
import com.galtavik.rumor.client.messagetypes.ObjectAction;
import com.galtavik.rumor.client.messagetypes.ObjectMessage;
import com.galtavik.rumor.client.messagetypes.RemoteEvent;
import com.galtavik.rumor.client.messagetypes.ReplyMessage;
import com.galtavik.rumor.client.messagetypes.RequestMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessageType;
import com.galtavik.utils.OpentokUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where most of the Rumor session activity takes place. Handles subscription
 * and unsubscription from rumor addresses, encoding/decoding of json messages,
 * and sending messages.
 * Handles Rumor Client instance and provides a higher abstraction layer for OpenTok related messages.
 * Accepts messages, will enrich and encode them.
 * Decodes messages and dispatches OpenTok messages to OpenTok handler.
 */
public class OpentokRumorClient implements IRumorClientHandler, IOpentokRumorClient {
    /**
     * Message version, defined as part of rumor client class, can be switched runtime.
     * Rumor client will use the given mode for messages and message handling.
     */
    public enum MessageVersion {
        /**
         * Raptor is the default set by the constructor. The mode picks the format of outgoing
         * connect and state requests and how incoming messages are dispatched. Stream, signal,
         * JSEP and force requests are always sent as Raptor messages, whatever the mode.
         */
        Raptor, Legacy
    };

    /**
     * The logger is named "opentok-signal", not after the class, so logging config must use that
     * name.
     */
    private final static Logger log = LoggerFactory
            .getLogger("opentok-signal");

    /**
     * The websocket connection with rumor.
     */
    private RumorClient rumorClient;

    /**
     * The unique ID to be used for messaging. UniqueID is the Rumor address
     * this client subscribes to once connected.
     */
    private String rumorClientUniqueId;

    /**
     * The address that is sent to notify the disconnect.
     */
    private String notifyDisconnectAddress;

    /**
     * The list of messaging servers
     */
    private List<String> messagingServers;

    /**
     * The hostname of this client, used as the Rumor address for requests.
     */
    private String bindAddress;

    /**
     * A list of the rumor addresses that this Web Socket Server instance has
     * subscribed to.
     */
    private ArrayList<String> subscribedAddreses;

    /**
     * Json message decoder
     */
    private JsonDecoder decoder;

    /**
     * Json message encoder
     */
    private JsonEncoder encoder;

    /**
     * Callback handler to notify instance of events like stream created...
     */
    IOpentokRumorClientHandler handler;

    /**
     * handling of opentok client messages.
     */
    OpentokRumorMessageHandler messageHandler;

    /**
     * the version of Rumor messaging being used
     */
    private MessageVersion messageVersionMode;

    /**
     * Message ticker
     */
    private Integer legacyMessageTicker = 0;

    /**
     * Constructor
     */
    public OpentokRumorClient(IOpentokRumorClientHandler handler,
                              List<String> messagingServers,
                              String rumorClientUniqueId, String notifyDisconnectAddress) {
        this.rumorClientUniqueId = rumorClientUniqueId;
        this.notifyDisconnectAddress = notifyDisconnectAddress;
        // Defaults to the host name, and setBindAddress can override it. It is the Rumor address
        // for requests, and with "_state" appended it is the address for stream state.
        this.bindAddress = OpentokUtility.getHostName();
        this.messageVersionMode = MessageVersion.Raptor;

        // One mapper is shared by the encoder and the decoder, so both use the same configuration.
        final ObjectMapper mapper = new ObjectMapper();
        encoder = new JsonEncoder(mapper);
        decoder = new JsonDecoder(mapper);

        this.handler = handler;
        // Incoming Raptor messages go to this wrapper. Legacy replies are handled here and call
        // handler directly.
        this.messageHandler = new OpentokRumorMessageHandler(this.handler);

        // initialize the messaging servers, if provided
        if (null != messagingServers) {
            // A null list becomes an empty one. connectRumorClient still needs at least one entry,
            // because it reads index 0.
            this.messagingServers = messagingServers;
        } else {
            this.messagingServers = new ArrayList<String>();
        }
        log.info("messagingServers count:" + this.messagingServers.size());

        // initialize the subscribed addresses list
        this.subscribedAddreses = new ArrayList<String>();
    }

    /**
     * Configures the version of Rumor messaging that is used when communicating with
     * the Rumor server.
     *
     * @param mode The version
     */
    public void setMessageVersionMode(MessageVersion mode) {
        // The new mode applies to every later send and to every later incoming message.
        this.messageVersionMode = mode;
    }

    /**
     * Returns the version of Rumor messages used
     */
    public MessageVersion getMessageVersionMode() {
        return this.messageVersionMode;
    }

    /**
     * Sets an optional externally visible hostname that can be used for
     * contacting this class from an OpenTok media server
     */
    public void setBindAddress(String address) {
        // Read when each message is sent. Call this before connectToSession for it to affect the
        // tcUrl and the request address.
        this.bindAddress = address;
    }

    public void terminate() {
        // Only valid after connectRumorClient has created rumorClient.
        this.rumorClient.disconnect();
    }

    /**
     * Called by owner (websocket server) to initialize connection to Rumor.
     */
    public void connectRumorClient() throws InterruptedException {
        // The first server is the one connected to, and the full list is also handed to the
        // RumorClient. An empty list throws IndexOutOfBoundsException here.
        rumorClient = new RumorClient(this, this.messagingServers.get(0));
        rumorClient.setMessagingServerList(this.messagingServers);
        rumorClient.connect();
    }

    /**
     * {@inheritDoc}
     */
    public void rumorClientConnected(RumorClient rumorClient) {
        log.debug("WebSocketServer RumorClient connected");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("uniqueId", this.rumorClientUniqueId);
        params.put("notifyDisconnectAddress", this.notifyDisconnectAddress);
        // send a notification message for this unique address
        rumorClient.sendMessage(new Message(new String[] {}, "", MessageType.CONNECT, params));

        // subscribe to the unique address itself
        rumorClient.sendMessage(new Message(new String[] { this.rumorClientUniqueId }, "", MessageType.SUBSCRIBE, new ConcurrentHashMap<String, String>()));
        // The handler is told last, after CONNECT and SUBSCRIBE have been sent. Anything it sends
        // therefore goes out after them.
        handler.onClientConnected();
    }

    /**
     * {@inheritDoc}
     */
    public void rumorClientConnectionFailed(RumorClient rumorClient) {
        log.error("WebSocketServer RumorClient failed to connect");
        handler.onClientFailed();
    }

    /**
     * {@inheritDoc}
     */
    public void rumorClientDisconnected(RumorClient rumorClient) {
        log.warn("WebSocketServer RumorClient disconnected");
        handler.onClientDisconnected();
    }

    /**
     * {@inheritDoc}
     */
    public void rumorClientMessageReceived(RumorClient rumorClient,
                                           Message message) {
        // A null message is logged and dropped. A DISCONNECT is only logged. A null payload, or
        // one the decoder returns null for, is logged and not dispatched.
        Object decodedObj = null;

        if (null != message) {
            if (message.getMessageType() == MessageType.DISCONNECT) {
                log.warn("WebSocket server recieved a DISCONNECT message");
            } else {
                if (message.getData() != null) {
                    decodedObj = decoder.decode(new String(message.getData()));
                } else {
                    log.info("message payload is null");
                }

                if (null != decodedObj) {
                    // trim everything up to the last dot
                    String classType = decodedObj.getClass().toString().substring(decodedObj.getClass().toString().lastIndexOf(".") + 1);

                    log.debug("WebSocket server received a '" + classType + "' message");

                    this.onMessageReceived(message, decodedObj);
                } else if (message.getData() != null) {
                    log.debug("Invalid JSON encoded message: " + new String(message.getData()));
                }
            }
        } else {
            log.error("WebSocket server received an unreadable message from Rumor");
        }
    }

    @SuppressWarnings("unchecked")
    private void onMessageReceived(Message message, Object decodedObj) {
        // Classes are matched with equals, so a subclass of any listed message type falls to the
        // unsupported branch.
        Class<?> decodedClass = decodedObj.getClass();
        switch (messageVersionMode) {
            case Raptor: {
                // In Raptor mode, only a RaptorMessage is passed on, together with the Rumor
                // address it arrived on. Anything else is dropped with a warning.
                if (decodedClass.equals(RaptorMessage.class)) {
                    RaptorMessage raptorMsg = (RaptorMessage)decodedObj;
                    this.messageHandler.handleRaptorMessage(message.getAddressId(), raptorMsg);
                } else {
                    log.warn("Received message is not of type RaptorMessage");
                }

                break;
            }
            case Legacy: {
                // Bare key, object and remote-event messages are dropped. Key actions are handled
                // only when they come inside a ReplyMessage of type 3.
                if (decodedClass.equals(KeyMessage.class) || decodedClass.equals(KeyAction.class) ||
                    decodedClass.equals(ObjectMessage.class) || decodedClass.equals(ObjectAction.class) ||
                    decodedClass.equals(RemoteEvent.class)) {
                    // these legacy messages are ignored
                } else if (decodedClass.equals(ReplyMessage.class)) {
                    ReplyMessage replyMessage = (ReplyMessage)decodedObj;
                    onReplyMessageReceived(replyMessage);
                } else if (decodedClass.equals(RaptorMessage.class)) {
                    // signals, JSEP and moderation (force disconnect, unpublish) only come as Raptor messages
                    this.messageHandler.handleRaptorMessage(message.getAddressId(), (RaptorMessage)decodedObj);
                } else {
                    log.warn("Received unsupported legacy message class " + decodedClass.getSimpleName());
                }
            }
        }
    }

    /**
     * Handles a legacy reply message: either a session state dump or a typed reply
     */
    @SuppressWarnings("unchecked")
    private void onReplyMessageReceived(ReplyMessage replyMessage) {
        // The reply data must be a map. When it has a "type", type 3 becomes a key action and type
        // 8 becomes a connect response; other types are ignored. Without a "type", it is a state
        // dump under "value".
        Map<String, Object> type_data = (Map<String, Object>) replyMessage.getData();
        if (type_data.containsKey("type")) {
            Integer replyDataType = (Integer)type_data.get("type");
            switch (replyDataType) {
                case 3:
                    // key action notification
                    KeyAction keyAction = KeyAction.getKeyAction(type_data);
                    onKeyActionReceived(keyAction);
                    break;
                case 8:
                    // session connect response
                    handler.opentokClientReceivedSessionConnectResponse(rumorClientUniqueId,
                        (String) type_data.get("sessionId"),
                        (Boolean) type_data.get("connectSuccess"),
                        -1);
                    break;
            }
        } else {
            // r message containing state dump
            SessionState state = new SessionState();
            // In the dump, "connections" gives the connection count, and "actionId" is skipped.
            // Every other key is taken as a stream id whose value is a map of its properties.
            Set<Map.Entry<String, Object>> sessionStateEntries = ((Map<String, Object>) type_data.get("value")).entrySet();
            for (Map.Entry<String, Object> sessionStateEntry : sessionStateEntries) {
                if ("connections".equals(sessionStateEntry.getKey())) {
                    Object connectionsCountObj = ((Map<String, Object>) sessionStateEntry.getValue()).get("connectionsCount");
                    Integer connectionsCountInt = null;
                    if (connectionsCountObj instanceof Integer) {
                        connectionsCountInt = (Integer) connectionsCountObj;
                    } else if (connectionsCountObj instanceof String) {
                        // The count may be an Integer or a numeric String, and any other type
                        // leaves it null. A non-numeric string throws NumberFormatException out of
                        // this handler.
                        connectionsCountInt = Integer.parseInt((String) connectionsCountObj);
                    }
                    state.setConnectionCount(connectionsCountInt);
                    continue;
                }
                else if ("actionId".equals(sessionStateEntry.getKey())) {
                    continue;
                }

                // existing stream
                String streamId = sessionStateEntry.getKey();
                // creationTime is cast to Long, so it must have been decoded as a Long. If it is
                // missing, this line throws.
                String creationTimeStr = Long.toString(((Long) ((Map<String, Object>) sessionStateEntry.getValue()).get("creationTime")).longValue());
                String connectionId = (String) ((Map<String, Object>) sessionStateEntry.getValue()).get("connectionId");
                String name = (String) ((Map<String, Object>) sessionStateEntry.getValue()).get("fullName");
                Object hasAudio = ((Map<String, Object>) sessionStateEntry.getValue()).get("hasAudio");
                Object hasVideo = ((Map<String, Object>) sessionStateEntry.getValue()).get("hasVideo");
                // Boolean.valueOf on the text means that true or "TRUE" gives true, while "1" or
                // "yes" gives false. A missing flag throws NullPointerException.
                boolean hasAudioBool = Boolean.valueOf(hasAudio.toString()).booleanValue();
                boolean hasVideoBool = Boolean.valueOf(hasVideo.toString()).booleanValue();
                state.addStream(new StreamDescription(streamId, creationTimeStr, hasAudioBool, hasVideoBool, connectionId, name));
            }

            // The state is reported under the reply's "key" value.
            handler.opentokClientReceivedSessionState(rumorClientUniqueId,
                (String) type_data.get("key"),
                state);
        }
    }

    /**
     * Handles a key action notification: connection count change or stream created/deleted
     */
    @SuppressWarnings("unchecked")
    private void onKeyActionReceived(KeyAction keyAction) {
        // A "connections" key is a count update for the object key. An Integer or numeric String
        // count is reported, and any other type is silently ignored.
        String key = keyAction.getKey();
        if ("connections".equals(key)) {
            // connection count change
            Object connectionsCount = ((Map<String, Object>) keyAction.getValue()).get("connectionsCount");
            if (connectionsCount instanceof Integer) {
                handler.opentokClientReceivedConnectionCountUpdate(keyAction.getObjectKey(), (Integer) connectionsCount);
            } else if (connectionsCount instanceof String) {
                handler.opentokClientReceivedConnectionCountUpdate(keyAction.getObjectKey(), Integer.parseInt((String) connectionsCount));
            }
            return;
        }

        // a stream has been created or deleted
        String sessionId = keyAction.getObjectKey();
        Map<String, Object> value = (Map<String, Object>) keyAction.getValue();
        String streamIdStr = keyAction.getKey();
        Object creationTimeObj = value.get("creationTime");
        Object hasAudio = value.get("hasAudio");
        Object hasVideo = value.get("hasVideo");
        Object connectionId = value.get("connectionId");
        Object name = value.get("fullName");
        boolean hasAudioBool = Boolean.valueOf(hasAudio.toString()).booleanValue();
        boolean hasVideoBool = Boolean.valueOf(hasVideo.toString()).booleanValue();
        StreamDescription stream = new StreamDescription(streamIdStr, creationTimeObj.toString(), hasAudioBool, hasVideoBool, connectionId.toString(), name.toString());

        // An action other than PUT or DELETE builds the description but calls nothing.
        if (KeyAction.PUT.equals(keyAction.getAction())) {
            // stream published - notify client
            handler.opentokClientReceivedStreamCreated(sessionId, stream);
        } else if (KeyAction.DELETE.equals(keyAction.getAction())) {
            // stream un-published - notify client
            handler.opentokClientReceivedStreamDestroyed(sessionId, stream);
        }
    }
	
	/**
	 * Envoke rumor client to subscribe to the address. It is added to the
	 * list of subscribed addresses before the subscribe message is sent.
	 * 
	 * @param address
	 */
	private void subscribeToAddress(String address) {
		// When not connected, nothing is sent or recorded, so a later call can still subscribe.
		// The address is recorded before the send, so a repeat call is skipped.
		if (rumorClient.isConnected()) {
			// and we're not already subscribed to the address
			if (!subscribedAddreses.contains(address)) {
				log.info("Subscribing to address [" + address + "]");

				// then ask the rumor client to subscribe to the address too
				subscribedAddreses.add(address);
				rumorClient.sendMessage(new Message(new String[] { address }, "", MessageType.SUBSCRIBE,
						new ConcurrentHashMap<String, String>()));
			}
		}
	}

	/**
	 * Envoke rumor client to unsubscribe from the address. It is removed from
	 * the list of subscribed addresses before the unsubscribe message is sent.
	 * Called when disconnecting from a session.
	 * 
	 * @param address
	 */
	public void unsubscribeFromAddress(String address) {
		// When not connected, the address stays in the list, and no UNSUBSCRIBE is sent.
		if (rumorClient.isConnected()) {
			// and we are subscribed to the address
			if (subscribedAddreses.contains(address)) {
				log.info("Unsubscribing from address [" + address + "]");

				// then ask the rumor client to unsubscribe from the address too
				subscribedAddreses.remove(address);
				rumorClient.sendMessage(new Message(new String[] { address }, "", MessageType.UNSUBSCRIBE,
						new ConcurrentHashMap<String, String>()));
			}
		}
	}
	
	/**
	 * Subscribes to the connection and session addresses and sends a connect
	 * request to Rumor.
	 * 
	 * @param sessionParams {@link SessionParameters} info about connecting.
	 */
	public void connectToSession(SessionParameters sessionParams) {
        log.info("connectToSession [" + sessionParams.sessionId + "]");

        String connectionData = sessionParams.connectionData;
        boolean supportsWebRTC = sessionParams.supportsWebRTC;
        boolean p2pEnabled = sessionParams.p2pEnabled;

        // first subscribe to the connection address
        subscribeToAddress(sessionParams.connectionId);

        // then subscribe to the session address
        subscribeToAddress(sessionParams.sessionId);

        HashMap<String, Object> sessionProperties = new HashMap<String, Object>();
        HashMap<String, Object> permissions = new HashMap<String, Object>();
        HashMap<String, Object> connectParams = new HashMap<String, Object>();
        HashMap<String, Object> credentials = new HashMap<String, Object>();
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        String appPath = "opentok/" + sessionParams.sessionId;
        String tcUrl = "rtmp://" + this.bindAddress + "/" + sessionParams.sessionId;
        sessionProperties.put("app", appPath);
        sessionProperties.put("tcUrl", tcUrl);
        permissions.put("apiKey", sessionParams.apiKey);
        permissions.put("connectionData", connectionData);
        permissions.put("sdkVersion", "STAGED");
        // Every connection requests the moderator role, here and in the credentials.
        permissions.put("role", "moderator");
        connectParams.put("detectConnectionQuality", "0");
        connectParams.put("token", sessionParams.token);
        connectParams.put("tokenPermissions", permissions);
        connectParams.put("data", connectionData);

        // usingRTMFP is left out when p2p is off, rather than sent as false.
        if (p2pEnabled) {
            connectParams.put("usingRTMFP", p2pEnabled);
        }

        credentials.put("latency", "0");
        credentials.put("soAccessState", "2");
        credentials.put("partnerId", sessionParams.apiKey);
        credentials.put("GUID", sessionParams.connectionId);
        credentials.put("widgetId", sessionParams.connectionId);
        credentials.put("connectionId", sessionParams.connectionId);
        credentials.put("fullname", "");
        credentials.put("userid", "0");
        credentials.put("data", connectionData);
        credentials.put("role", "moderator");
        credentials.put("localTimeOffset", "-8");
        // The same connectParams map is nested here and under "params", so it is encoded in both
        // places.
        credentials.put("connectParams", connectParams);
        credentials.put("supportsWebRTC", supportsWebRTC);

        // A LinkedHashMap keeps these five keys in insertion order when encoded.
        params.put("params", connectParams);
        params.put("credentials", credentials);
        params.put("sessionProperties", sessionProperties);
        params.put("sessionId", sessionParams.sessionId);
        params.put("uniqueId", sessionParams.connectionId);

        Object connectMessage = null;
        switch (messageVersionMode) {
			case Raptor: {
				// connectionId fills both the first and the last constructor arguments.
				connectMessage = new RaptorMessage(
					sessionParams.connectionId,
					RaptorMessageType.RPC_REQUEST,
					RaptorActionType.CONNECT,
					params,
					sessionParams.connectionId
				);

				break;
			}
			case Legacy: {
				ConnectRequest messageData = new ConnectRequest(
					connectParams,
					credentials,
					sessionProperties,
					sessionParams.sessionId,
					sessionParams.connectionId
				);

				// Post-increment, so request ids run "0", "1", and so on. The same counter also
				// numbers the legacy state requests.
				connectMessage = new RequestMessage(
					sessionParams.connectionId,
					(this.legacyMessageTicker++).toString(),
					messageData
				);

				break;
			}
        }

        // and send an rumor addressed JSON connect message to Rumor
        log.trace("Sending connect message for session [" + sessionParams.sessionId + "]");
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(connectMessage), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
	}

	/**
	 * Unsubscribes from the connection address and sends a disconnect
	 * message to Rumor.
	 * 
	 * @param connectionId
	 */
	public void disconnectFromSession(String connectionId) {
		// first unsubscribe from the connection address
		unsubscribeFromAddress(connectionId);
		
		// then send a disconnect message to Rumor
        Message rumorMessage = new Message(this.bindAddress, connectionId, MessageType.DISCONNECT);
        // Only the connection address is unsubscribed, and the session address stays subscribed.
        // The DISCONNECT is sent even when the unsubscribe was skipped.
        rumorClient.sendMessage(rumorMessage);
	}
	
	/**
	 * Sends a JSON formatted state request for the session to Rumor.
	 * 
	 * @param connectionId
	 * @param sessionId
	 *            This Content Connection's sessionId
	 * @param requireConnectionObjects
	 *            If the received state object should contain 'connections'
	 */
	public void getSessionState(String connectionId, String sessionId, Boolean requireConnectionObjects) {

        log.info("getSessionState");

        Object stateRequest = null;

        //switch to proper rpcMessage type
        switch (messageVersionMode) {
			case Raptor: {
				// Insertion order is kept for encoding. A null requireConnectionObjects is passed
				// through as is.
				LinkedHashMap<String, Object> stateRequestParams = new LinkedHashMap<String, Object>();
				stateRequestParams.put("sessionId", sessionId);
				stateRequestParams.put("connectionsRequired", requireConnectionObjects);
				stateRequest = new RaptorMessage(connectionId,
					RaptorMessageType.RPC_REQUEST,
					RaptorActionType.STATE,
					stateRequestParams,
					connectionId);

				break;
			}
			case Legacy: {
				ObjectAction action = new ObjectAction(0,
					sessionId,
					null,
					true);
				ObjectMessage message = new ObjectMessage(connectionId, Arrays.asList(action));
				stateRequest = new RequestMessage(connectionId,
					(this.legacyMessageTicker++).toString(),
					message);

				break;
			}
        }

        // And send a JSON formatted object message to Rumor
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(stateRequest), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
	}

    /**
     * Informs the state address that a client has created a stream
     * @param connectionId The creator's connection id.
     * @param sessionId The sessionId in which the stream resides.
     * @param streamId The creator's stream id.
     * @param stream Meta data for the stream.
     */
    public void createStream(String connectionId, String sessionId, String streamId, Map<String, Object> stream) {
        log.info("createStream");

        LinkedHashMap<String, Object> payload = new LinkedHashMap<String, Object>();
        // For session "S" and stream "X", the key is "S/STREAMS/X". It is sent to bindAddress plus
        // "_state", for example "host_state".
        payload.put("key", sessionId + "/STREAMS/" + streamId);
        payload.put("value", stream);
        RaptorMessage createStream = new RaptorMessage(connectionId,
                RaptorMessageType.STREAM,
                RaptorActionType.CREATE,
                payload);

        // And send it to the state address in Rumor
        Message rumorMessage = new Message(this.bindAddress + "_state",
                encoder.encode(createStream),
                MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Informs the state address that a client has updated a stream
     * @param connectionId The creator's connection id.
     * @param sessionId The sessionId in which the stream resides.
     * @param streamId The stream to be updated
     * @param property The property name
     * @param newValue New property value
     */
    public void modifyStreamProperty(String connectionId, String sessionId, String streamId, String property, Map<String, Object> newValue) {
        log.info("modifyStreamProperty");

        LinkedHashMap<String, Object> payload = new LinkedHashMap<String, Object>();
        // The property name is appended to the stream key, for example "S/STREAMS/X/hasAudio" for
        // property "hasAudio".
        payload.put("key", sessionId + "/STREAMS/" + streamId + "/" + property);
        payload.put("value", newValue);
        RaptorMessage createStream = new RaptorMessage(connectionId,
            RaptorMessageType.STREAM,
            RaptorActionType.UPDATE,
            payload);

        // And send it to the state address in Rumor
        Message rumorMessage = new Message(this.bindAddress + "_state",
            encoder.encode(createStream),
            MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Informs the state address that a client has deleted a stream
     * @param connectionId Calling connection id, used to trace the calling instance.
     * @param sessionId Id of the session where the stream is residing.
     * @param streamId Id of the stream to be deleted.
     */
    public void destroyStream(String connectionId, String sessionId, String streamId) {
        log.info("destroyStream");

        LinkedHashMap<String, Object> payload = new LinkedHashMap<String, Object>();
        // A delete carries only the key and no "value".
        payload.put("key", sessionId + "/STREAMS/" + streamId);
        RaptorMessage destroyStream = new RaptorMessage(connectionId, RaptorMessageType.STREAM, RaptorActionType.DELETE, payload);

        // And send it to the state address in Rumor
        Message rumorMessage = new Message(this.bindAddress + "_state", encoder.encode(destroyStream), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }
	
	/**
	 * Sends a signal message from the given address to the given addresses
	 * via rumor. The sender and recipients are added to the payload.
	 * 
	 * @param fromAddress
	 * @param toAddresses
	 * @param payload
	 */
	public void sendSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> payload) {
        log.debug("Sending signal message");

		// The caller's map is changed in place, so it must be mutable. Existing fromAddress and
		// toAddresses entries are overwritten.
		payload.put("fromAddress", fromAddress);
		payload.put("toAddresses", toAddresses);

		RaptorMessage customMessage = new RaptorMessage(fromAddress,
				RaptorMessageType.SIGNAL,
				RaptorActionType.SIGNAL,
				payload);
		// The same recipient array is both in the payload and used as the Rumor addresses the
		// message goes to.
		Message rumorMessage = new Message(toAddresses, encoder.encode(customMessage), MessageType.MESSAGE);

        rumorClient.sendMessage(rumorMessage);
	}

    /**
     * Like sendSignalMessage, this writes fromAddress and toAddresses into the caller's map. The
     * caller picks the JSEP action, and fromAddress also fills the last constructor argument.
     */
    public void sendJSEPMessage(String fromAddress, String[] toAddresses, RaptorActionType jsepType, Map<String, Object> payload) {
        payload.put("fromAddress", fromAddress);
        payload.put("toAddresses", toAddresses);

        RaptorMessage jsepMessage = new RaptorMessage(fromAddress, RaptorMessageType.JSEP, jsepType, payload, fromAddress);
        Message rumorMessage = new Message(toAddresses, encoder.encode(jsepMessage), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }

    public void forceDisconnect(String fromAddress, String sessionId, String connectionId) {
        LinkedHashMap<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("sessionId", sessionId);
        payload.put("connectionId", connectionId);
        RaptorMessage forceDisconnectMessage = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST, RaptorActionType.FORCE_DISCONNECT, payload);
        // Sent to bindAddress as an RPC request, not to the target connection's address.
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(forceDisconnectMessage), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }

    public void forceUnpublish(String fromAddress, String sessionId, String streamId) {
        LinkedHashMap<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("sessionId", sessionId);
        payload.put("streamId", streamId);
        // webRTCStream is always sent as true.
        payload.put("webRTCStream", true);
        RaptorMessage forceUnpublishMessage = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST, RaptorActionType.FORCE_UNPUBLISH, payload);
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(forceUnpublishMessage), MessageType.MESSAGE);
        rumorClient.sendMessage(rumorMessage);
    }
}
