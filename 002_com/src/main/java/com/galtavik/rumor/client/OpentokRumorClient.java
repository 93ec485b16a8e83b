package com.galtavik.rumor.client;

import com.galtavik.rumor.client.json.JsonDecoder;
import com.galtavik.rumor.client.json.JsonEncoder;
import com.galtavik.rumor.client.message.Message;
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
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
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
         * Raptor is the mode set by the constructor.
         */
        Raptor,
        Legacy
    }
    /** Decoder, builds java objects for decoded messages */
    private JsonDecoder decoder;
    /** Encoder, builds JSON messages */
    private JsonEncoder encoder;
    private RumorClient rumorClient;
    /** A unique id for the rumor client, sent when connecting to Rumor and subscribed to as an address. */
    private String rumorClientUniqueId;
    /**
     * Sent as metadata once the connection to Rumor is up.
     */
    private String notifyDisconnectAddress;
    private List<String> messagingServers;
    /** Address that opentok related messages are sent to; defaults to the host name. */
    private String bindAddress;
    /**
     * Addresses this client subscribed to through subscribeToAddress, kept to avoid duplicate
     * subscribe and unsubscribe messages.
     */
    private ArrayList<String> subscribedAddreses;
    IOpentokRumorClientHandler handler;
    OpentokRumorMessageHandler messageHandler;
    private MessageVersion messageVersionMode;
    /**
     * Request id counter for legacy messages, starting at 0.
     */
    private Integer legacyMessageTicker = 0;
    private final static Logger log = LoggerFactory.getLogger("opentok-signal");

    public OpentokRumorClient(IOpentokRumorClientHandler rumorClientHandler,
                              List<String> rumorMessagingServers, String uniqueId, String rumorClientTopic) {
        // A null server list becomes an empty list. The bind address defaults to the host name.
        // Encoder and decoder share one ObjectMapper.
        this.rumorClientUniqueId = uniqueId;
        this.notifyDisconnectAddress = rumorClientTopic;
        this.bindAddress = OpentokUtility.getHostName();
        this.messageVersionMode = MessageVersion.Raptor;
        ObjectMapper objectMapper = new ObjectMapper();
        this.encoder = new JsonEncoder(objectMapper);
        this.decoder = new JsonDecoder(objectMapper);
        this.handler = rumorClientHandler;
        this.messageHandler = new OpentokRumorMessageHandler(rumorClientHandler);
        if(rumorMessagingServers != null) {
            this.messagingServers = rumorMessagingServers;
        } else {
            this.messagingServers = new ArrayList<String>();
        }
        log.info("messagingServers count:" + messagingServers.size());
        this.subscribedAddreses = new ArrayList<String>();
        this.rumorClient = new RumorClient();
    }

    /**
     *  Allows for switching between Raptor and Legacy message syntax.
     * @param messageVersion
     */
    public void setMessageVersionMode(MessageVersion messageVersion) {
        // Affects both the format of outgoing requests and which incoming classes are dispatched.
        // Replies in the previous format that arrive after a switch are dropped.
        messageVersionMode = messageVersion;
    }

    /**
     *  Returns the current protocol being used
     * @return
     */
    public MessageVersion getMessageVersionMode() {
        return messageVersionMode;
    }

    /**
     * Allows to set the websocket's bind address that is used for state address, see {@link #bindAddress}
     * @param newBindAddress
     */
    public void setBindAddress(String newBindAddress) {
        // Also changes the "_state" address and the tcUrl for later messages. Existing
        // subscriptions are left untouched.
        bindAddress = newBindAddress;
    }

    public void terminate() {
        rumorClient.disconnect();
    }

    /**
     * Called by owner (websocket server) to initialize connection to Rumor.
     */

    public void connectRumorClient() {
        // This instance is registered as the callback target, so Rumor events arrive in the
        // rumorClient* methods below.
        rumorClient.initRumor(this, this.messagingServers);
        rumorClient.connect();
    }

    /**
     * Called at time of successfully connection to Rumor
     * @param rumorClient
     */
    public void rumorClientConnected(RumorClient rumorClient) {
        log.debug("WebSocketServer RumorClient connected");
        ConcurrentHashMap<String, String> metaData = new ConcurrentHashMap<String, String>();
        metaData.put("uniqueId", rumorClientUniqueId);
        metaData.put("notifyDisconnectAddress", notifyDisconnectAddress);
        // Sends a type 3 message with no addresses and this client's uniqueId and
        // notifyDisconnectAddress as metadata, then a type 0 message to its own unique id. Type 0
        // is the same code subscribeToAddress uses, but the id is not added to subscribedAddreses.
        // The handler is told only after both are handed to Rumor.
        rumorClient.sendMessage(new Message(new String[0], "", (short) 3, metaData));
        rumorClient.sendMessage(new Message(new String[]{ rumorClientUniqueId }, "", (short) 0, new ConcurrentHashMap<String, String>()));
        handler.onClientConnected();
    }

    /**
     * Called when the connection to Rumor failed
     * @param rumorClient
     */
    public void rumorClientConnectionFailed(RumorClient rumorClient)
    {
        log.error("WebSocketServer RumorClient failed to connect");
        handler.onClientFailed();
    }
    /**
     * Called when a disconnect from Rumor occurs
     * @param rumorClient
     */
    public void rumorClientDisconnected(RumorClient rumorClient) {
        log.warn("WebSocketServer RumorClient disconnected");
        handler.onClientDisconnected();
    }


    /**
     * Called when a new message has been received from Rumor
     * @param rumorClient
     * @param message RumorMessage from Rumor
     */
    public void rumorClientMessageReceived(RumorClient rumorClient, Message message) {
        if(message != null) {
            // Type 4 is the code disconnectFromSession sends. Such messages are only logged; they
            // are never decoded or dispatched.
            if(message.getMessageType() == 4)
            {
                log.warn("WebSocket server recieved a DISCONNECT message");
            }
            else {
                Object decodedObj = null;
                if(message.getData() != null) {
                    decodedObj = decoder.decode(new String(message.getData()));
                } else {
                    log.info("message payload is null");
                }
                if(decodedObj != null)
                {
                    String classType = decodedObj.getClass().toString();
                    // trim everything up to the last dot
                    classType = classType.substring(decodedObj.getClass().toString().lastIndexOf(".") + 1);
                    log.debug("WebSocket server received a '" + classType + "' message");

                    onMessageReceived(message, decodedObj);
                } else if (message.getData() != null) {
                    log.debug("Invalid JSON encoded message: " + new String(message.getData()));
                }
            }
        } else {
            log.error("WebSocket server received an unreadable message from Rumor");
        }
    }
    /**
     * Dispatches by exact class equality, so subclasses never match. Messages in the other mode's
     * format are logged and dropped.
     */
    @SuppressWarnings("unchecked")
    private void onMessageReceived(Message message, Object decodedObj) {
        Class<? extends Object> decodedClass = decodedObj.getClass();

        switch(this.messageVersionMode) {
            case Raptor:
                if(decodedClass.equals(RaptorMessage.class)) {
                    RaptorMessage raptorMsg = (RaptorMessage) decodedObj;
                    messageHandler.handleRaptorMessage(message.getAddressId(), raptorMsg);
                } else {
                    log.warn("Received message is not of type RaptorMessage");
                }
                break;
            case Legacy:
                if (decodedClass.equals(KeyMessage.class) || decodedClass.equals(KeyAction.class)
                        || decodedClass.equals(ObjectMessage.class) || decodedClass.equals(ObjectAction.class)
                        || decodedClass.equals(RemoteEvent.class)) {
                } else if (decodedClass.equals(ReplyMessage.class)) {
                    ReplyMessage replyMessage = (ReplyMessage) decodedObj;
                    onReplyMessageReceived(replyMessage);
                } else {
                    log.warn("Received unsupported legacy message class " + decodedClass.getSimpleName());
                }
                break;
        }
    }

    /**
     * Handles a legacy reply message: either a session state dump or a typed reply
     */
    @SuppressWarnings("unchecked")
    private void onReplyMessageReceived(ReplyMessage replyMessage) {
        Map<String, Object> replyData = (Map <String, Object>)replyMessage.getData();
        // A reply without "type" is a state dump. Its "value" must be a map of "connections",
        // "actionId" or stream-id keys.
        if(replyData.containsKey("type") == false) {
            // r message containing state dump
            SessionState sessionState = new SessionState();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) replyData.get("value")).entrySet()) {
                if("connections".equals(e.getKey())) {
                    Object nrOfConnections = ((Map<String, Object>)e.getValue()).get("connectionsCount");
                    Integer connectionsCount = null;
                    // connectionsCount may arrive as an Integer or a numeric String. Any other
                    // type leaves the count null, and a non-numeric String throws
                    // NumberFormatException.
                    if(nrOfConnections instanceof Integer) {
                        connectionsCount = (Integer) nrOfConnections;
                    } else if(nrOfConnections instanceof String) {
                        connectionsCount = Integer.parseInt((String)nrOfConnections);
                    }
                    sessionState.setConnectionCount(connectionsCount);
                } else if("actionId".equals(e.getKey())) {
                    // NOP, ignoring
                } else {
                    // existing stream
                    String streamId = e.getKey();
                    // In a state dump, creationTime must be a Long. An Integer here throws
                    // ClassCastException, and a missing value throws NullPointerException on
                    // unboxing.
                    String creationTime = Long.toString((Long)((Map<String, Object>)e.getValue()).get("creationTime"));
                    sessionState.addStream(new StreamDescription(streamId, creationTime));
                }
            }
            handler.opentokClientReceivedSessionState(
                    rumorClientUniqueId,
                    (String)replyData.get("key"),
                    sessionState);
        } else {
            // "type" must be an Integer. Type 8 is a connect response and type 3 a key action; all
            // other types are ignored.
            Integer replyDataType = (Integer)replyData.get("type");
            switch (replyDataType) {
                case 8:
                    // session connect response
                    handler.opentokClientReceivedSessionConnectResponse(
                            rumorClientUniqueId,
                            (String)replyData.get("sessionId"),
                            (Boolean)replyData.get("connectSuccess"),
                            -1);
                    break;
                case 3:
                    // key action notification
                    KeyAction keyAction = KeyAction.getKeyAction(replyData);
                    onKeyActionReceived(keyAction);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a key action notification: connection count change or stream created/deleted
     */
    @SuppressWarnings("unchecked")
    private void onKeyActionReceived(KeyAction keyAction) {
        String key = keyAction.getKey();
        // The key "connections" carries a count. Every other key is taken as a stream id.
        if("connections".equals(key)) {
            // connection count change
            Object connectionsCount = ((Map<String, Object>)keyAction.getValue()).get("connectionsCount");
            if (connectionsCount instanceof Integer) {
                handler.opentokClientReceivedConnectionCountUpdate(keyAction.getObjectKey(), (Integer) connectionsCount);
            } else if (connectionsCount instanceof String) {
                handler.opentokClientReceivedConnectionCountUpdate(keyAction.getObjectKey(), Integer.parseInt((String) connectionsCount));
            } else {
                // ignoring updates that do not contain connection count
            }
        } else {
            // a stream has been created or deleted
            String sessionId = keyAction.getObjectKey();
            Map<String,Object> value = (Map<String, Object>)keyAction.getValue();
            String streamIdStr = keyAction.getKey();
            Object creationTimeObj = ((Map<String, Object>)keyAction.getValue()).get("creationTime");
            // Unlike the state dump, creationTime is only passed through toString() here, so any
            // type is accepted. A missing value throws NullPointerException.
            StreamDescription stream = new StreamDescription(streamIdStr, creationTimeObj.toString());
            // Actions other than PUT and DELETE are ignored.
            if(KeyAction.PUT.equals(keyAction.getAction()))
            {
                // stream published - notify client
                handler.opentokClientReceivedStreamCreated(sessionId, stream);
            }
            else if(KeyAction.DELETE.equals(keyAction.getAction()))
            {
                // stream un-published - notify client
                handler.opentokClientReceivedStreamDestroyed(sessionId, stream);
            }
        }
    }

    /**
     * Subscribe to an address (topic/channel) in Rumor
     * @param address
     */
    private void subscribeToAddress(String address) {
        // Sends nothing and records nothing while disconnected, so the address is not remembered
        // for later. The list stops a second subscribe to the same address.
        if(rumorClient.isConnected() && subscribedAddreses.contains(address) == false)
        {
            log.info("Subscribing to address [" + address + "]");
            subscribedAddreses.add(address);
            rumorClient.sendMessage(new Message(new String[]{address}, "", (short) 0, new ConcurrentHashMap<String, String>()));
        }
    }

    /**
     * Unsubscribes from an address (topic/channel) in Rumor.
     * Called when disconnecting from a session.
     * @param address
     */
    public void unsubscribeFromAddress(String address) {
        // Only addresses recorded by subscribeToAddress are unsubscribed. The client's own unique
        // id never is.
        if(rumorClient.isConnected() && subscribedAddreses.contains(address))
        {
            log.info("Unsubscribing from address [" + address + "]");
            subscribedAddreses.remove(address);
            rumorClient.sendMessage(new Message(new String[]{address}, "", (short) 1, new ConcurrentHashMap<String, String>()));
        }

    }

    /**
     * Sends a session connect request to the bind address
     * @param sessionParams session param structure
     */
    public void connectToSession(IOpentokRumorClient.SessionParameters sessionParams) {
        log.info("connectToSession [" + sessionParams.sessionId + "]");

        String sdkVersion = "STAGED";
        String role = "moderator";
        String data = sessionParams.connectionData;

        // Both subscriptions are requested before the connect request goes out, so messages to the
        // connection or session id are routed to this client from then on.
        subscribeToAddress(sessionParams.connectionId);
        subscribeToAddress(sessionParams.sessionId);

        HashMap<String, Object> sessionProperties = new HashMap<String, Object>();
        HashMap<String, Object> permissions = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> credentials = new HashMap<String, Object>();
        // Insertion order is kept, so the encoded connect data lists params, credentials,
        // sessionProperties, sessionId, uniqueId in that order.
        Map<String, Object> connectMessageData = new LinkedHashMap<String, Object>();

        String app = "opentok/" + sessionParams.sessionId;
        String tcUrl = "rtmp://" + this.bindAddress + "/" + sessionParams.sessionId;
        sessionProperties.put("app", app);
        sessionProperties.put("tcUrl", tcUrl);

        permissions.put("apiKey", sessionParams.apiKey);
        permissions.put("connectionData", data);
        permissions.put("sdkVersion", sdkVersion);
        permissions.put("role", role);

        params.put("detectConnectionQuality", "0");
        params.put("token", sessionParams.token);
        params.put("tokenPermissions", permissions);
        params.put("data", data);
        // usingRTMFP is only present when true; its absence stands for false.
        if(sessionParams.p2pEnabled) {
          params.put("usingRTMFP", sessionParams.p2pEnabled);
        }

        credentials.put("latency", "0");
        credentials.put("soAccessState", "2");
        credentials.put("partnerId", sessionParams.apiKey);
        credentials.put("GUID", sessionParams.connectionId);
        credentials.put("widgetId", sessionParams.connectionId);
        credentials.put("connectionId", sessionParams.connectionId);
        credentials.put("fullname", "");
        credentials.put("userid", "0");
        credentials.put("data", data);
        credentials.put("role", role);
        credentials.put("localTimeOffset", "-8");
        // This is the same params map put under "params" below, so its contents are encoded in
        // both places.
        credentials.put("connectParams", params);
        credentials.put("supportsWebRTC", sessionParams.supportsWebRTC);
        
        connectMessageData.put("params", params);
        connectMessageData.put("credentials", credentials);
        connectMessageData.put("sessionProperties", sessionProperties);
        connectMessageData.put("sessionId", sessionParams.sessionId);
        connectMessageData.put("uniqueId", sessionParams.connectionId);
        
        Object data2 = null;
        switch(messageVersionMode) {
            case Raptor:
                data2 = new RaptorMessage(sessionParams.connectionId, RaptorMessageType.RPC_REQUEST, RaptorActionType.CONNECT, connectMessageData, sessionParams.connectionId);
                break;
            case Legacy:
                ConnectRequest messageData = new ConnectRequest(params, credentials, sessionProperties, sessionParams.sessionId, sessionParams.connectionId);
                // The legacy request id is the ticker as text: "0", "1", and so on. Connect and
                // state requests share one counter, and it advances only in Legacy mode.
                data2 = new RequestMessage(sessionParams.connectionId, legacyMessageTicker.toString(), messageData);
                ++legacyMessageTicker;
                break;
        }

        // Session requests go to the bind address itself, with type 2 carrying the encoded JSON.
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(data2), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }
    /**
     * Sends a session disconnect message to the bind address
     * @param address
     */
    public void disconnectFromSession(String address) {
        // Unsubscribes first, then sends type 4 with the address as payload. The type 4 message is
        // sent even when no unsubscribe was needed.
        unsubscribeFromAddress(address);
        Message rumorMessage = new Message(this.bindAddress, address, (short) 4);
        rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Sends a session state request to the bind address
     */
    public void getSessionState(String fromAddress, String address, Boolean getConnections) {
        log.info("getSessionState");

        Object rpcMessage = null;

        //switch to proper rpcMessage type
        switch(messageVersionMode) {
            case Raptor:
                LinkedHashMap<String, Object> rpcMessageData = new LinkedHashMap<String, Object>();
                rpcMessageData.put("sessionId", address);
                rpcMessageData.put("connectionsRequired", getConnections);
                rpcMessage = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST, RaptorActionType.STATE, rpcMessageData, fromAddress);
                break;
            case Legacy:
                ObjectAction stateObjAction = new ObjectAction(0, address, null, true);
                ObjectMessage stateMessage = new ObjectMessage(fromAddress, Arrays.asList(stateObjAction));
                rpcMessage = new RequestMessage(fromAddress, legacyMessageTicker.toString(), stateMessage);
                ++legacyMessageTicker;
                break;
        }

        Message rumorMessage = new Message(this.bindAddress, encoder.encode(rpcMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Informs the state address that a client has created a stream
     * @param fromAddress The creator's connection id.
     * @param sessionId The sessionId in which the stream resides.
     * @param streamId The creator's stream id.
     * @param streamData Meta data for the stream.
     */

    public void createStream(String fromAddress, String sessionId, String streamId, Map<String, Object> streamData) {
        log.info("createStream");
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("key", sessionId + "/STREAMS/" + streamId);
        data.put("value", streamData);
        
        RaptorMessage createStreamMessage = new RaptorMessage(fromAddress, RaptorMessageType.STREAM, RaptorActionType.CREATE, data);
        // Stream changes go to the bind address with "_state" appended, e.g. "hostA_state". The
        // key is "s1/STREAMS/st1" for sessionId "s1" and streamId "st1".
        Message rumorMessage = new Message(this.bindAddress + "_state", encoder.encode(createStreamMessage), (short) 2);
		rumorClient.sendMessage(rumorMessage);
    }
    
  /**
   * Informs the state address that a client has updated a stream
   * @param fromAddress The creator's connection id.
   * @param sessionId The sessionId in which the stream resides.
   * @param streamId The stream to be updated
   * @param propertyName The property name
   * @param newPropertyVal New property value
   */
    public void modifyStreamProperty(String fromAddress, String sessionId, String streamId, String propertyName, Map<String, Object> newPropertyVal) {
      log.info("modifyStreamProperty");
      LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
      // The property name is appended as one more path segment, e.g. "s1/STREAMS/st1/name".
      data.put("key", sessionId + "/STREAMS/" + streamId + "/" + propertyName);
      data.put("value", newPropertyVal);
      
      RaptorMessage modifyStreamMessage = new RaptorMessage(fromAddress, RaptorMessageType.STREAM, RaptorActionType.UPDATE, data);
      Message rumorMessage = new Message(this.bindAddress + "_state", encoder.encode(modifyStreamMessage), (short) 2);
      rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Informs the state address that a client has deleted a stream
     * @param fromAddress Calling connection id, used to trace the calling instance.
     * @param sessionId Id of the session where the stream is residing.
     * @param streamId Id of the stream to be deleted.
     */
    public void destroyStream(String fromAddress, String sessionId, String streamId) {
        log.info("destroyStream");
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("key", sessionId + "/STREAMS/" + streamId);
        
        RaptorMessage destroyStreamMessage = new RaptorMessage(fromAddress, RaptorMessageType.STREAM, RaptorActionType.DELETE, data);
        Message rumorMessage = new Message(this.bindAddress + "_state", encoder.encode(destroyStreamMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }

    /**
     * Encodes and sends a signal message via Rumor
     * @param fromAddress
     * @param toAddresses
     * @param data
     */
    public void sendSignalMessage(String fromAddress, String[] toAddresses, Map<String, Object> data) {
        log.debug("Sending signal message");
        // Adds fromAddress and toAddresses to the caller's own map. The map must therefore be
        // mutable, and those two keys are overwritten.
        data.put("fromAddress", fromAddress);
        data.put("toAddresses", toAddresses);
        
        RaptorMessage signalMessage = new RaptorMessage(fromAddress, RaptorMessageType.SIGNAL, RaptorActionType.SIGNAL, data);
        // Signals are addressed straight to the recipients, not to the bind address.
        Message rumorMessage = new Message(toAddresses, encoder.encode(signalMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }
    
    public void sendJSEPMessage(String fromAddress, String[] toAddresses, RaptorActionType action, Map<String, Object> data) {
        // Mutates the caller's map in the same way as sendSignalMessage.
        data.put("fromAddress", fromAddress);
        data.put("toAddresses", toAddresses);
        
        RaptorMessage jsepMessage = new RaptorMessage(fromAddress, RaptorMessageType.JSEP, action, data, fromAddress);
        Message rumorMessage = new Message(toAddresses, encoder.encode(jsepMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }

    public void forceDisconnect(String fromAddress, String sessionId, String connectionId) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", sessionId);
        data.put("connectionId", connectionId);

        RaptorMessage forceDisconnectMessage = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST, RaptorActionType.FORCE_DISCONNECT, data);
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(forceDisconnectMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }


    @Override
    public void forceUnpublish(String fromAddress, String sessionId, String streamId) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", sessionId);
        data.put("streamId", streamId);
        // webRTCStream is always sent as true.
        data.put("webRTCStream", true);
        
        RaptorMessage forceUnpublishMessage = new RaptorMessage(fromAddress, RaptorMessageType.RPC_REQUEST, RaptorActionType.FORCE_UNPUBLISH, data);
        Message rumorMessage = new Message(this.bindAddress, encoder.encode(forceUnpublishMessage), (short) 2);
        rumorClient.sendMessage(rumorMessage);
    }


}
