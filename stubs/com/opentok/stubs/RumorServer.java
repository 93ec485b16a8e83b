/*
 * Stand-in for the Rumor messaging server (TCP 5560), which cannot be had here.
 * It speaks the SDK's own Message frames: connect, subscribe, unsubscribe and
 * disconnect, and routes each message to every connection subscribed to one of
 * its addresses. It also plays the server's side of the legacy session protocol
 * that OpentokRumorClient speaks: the connect reply (reply type 8), the session
 * state reply, stream create and destroy sent to "<bind address>_state" turned
 * into key actions PUT/DELETE on the session's address, and force disconnect and
 * force unpublish delivered to the connection they name.
 */
package com.opentok.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.codehaus.jackson.map.ObjectMapper;

import com.galtavik.rumor.client.json.JsonEncoder;
import com.galtavik.rumor.client.message.Message;
import com.galtavik.rumor.client.message.MessageCodecFactory;
import com.galtavik.rumor.client.message.MessageType;
import com.galtavik.rumor.client.messagetypes.KeyAction;
import com.galtavik.rumor.client.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessageType;

/**
 * Decodes frames with the SDK's own message codec on the loopback address and keeps subscriptions,
 * streams and connection ids per session only in memory. Subscribe, unsubscribe, connect and
 * disconnect frames change that state. JSON session messages are answered, or turned into key
 * actions or moderation messages, and every other frame is written once to each subscriber of any
 * of its addresses.
 */
@SuppressWarnings("unchecked")
public class RumorServer extends IoHandlerAdapter {
    public static final int DEFAULT_PORT = 5560;

    private final int port;
    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonEncoder encoder = new JsonEncoder(mapper);
    private final Map<String, Set<IoSession>> subscribers = new ConcurrentHashMap<String, Set<IoSession>>();
    /** session id -> stream id -> stream */
    private final Map<String, Map<String, Map<String, Object>>> streams = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
    /** session id -> connection ids */
    private final Map<String, Set<String>> connections = new ConcurrentHashMap<String, Set<String>>();
    private NioSocketAcceptor acceptor;

    public RumorServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
    }

    @Override
    public void messageReceived(IoSession session, Object object) throws Exception {
        Message message = (Message) object;
        switch (message.getMessageType()) {
        case MessageType.SUBSCRIBE:
            for (String address : message.getAddressId()) {
                subscribers.computeIfAbsent(address, a -> ConcurrentHashMap.newKeySet()).add(session);
            }
            break;
        case MessageType.UNSUBSCRIBE:
            for (String address : message.getAddressId()) {
                subscribers.getOrDefault(address, Collections.<IoSession>emptySet()).remove(session);
            }
            break;
        case MessageType.CONNECT:
            session.setAttribute("uniqueId", message.getParams().get("uniqueId"));
            break;
        case MessageType.DISCONNECT:
            leave(new String(message.getData()));
            break;
        default:
            onMessage(message);
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        for (Set<IoSession> sessions : subscribers.values()) {
            sessions.remove(session);
        }
        leave((String) session.getAttribute("uniqueId"));
    }

    private void leave(String connectionId) {
        for (Set<String> ids : connections.values()) {
            if (connectionId != null) {
                ids.remove(connectionId);
            }
        }
    }

    private void onMessage(Message message) {
        Map<String, Object> json = null;
        try {
            json = mapper.readValue(message.getData(), Map.class);
        } catch (Exception notJson) {
            // not a session message: only routed
        }
        Object type = json == null ? null : json.get("type");
        Object action = json == null ? null : json.get("action");
        if (Integer.valueOf(5).equals(type)) {
            onRequest(json);
        } else if (Integer.valueOf(RaptorMessageType.STREAM.getId()).equals(type) && message.getAddressId()[0].endsWith("_state")) {
            onStream(json);
        } else if (Integer.valueOf(RaptorMessageType.RPC_REQUEST.getId()).equals(type)
                && (Integer.valueOf(RaptorActionType.FORCE_DISCONNECT.getId()).equals(action)
                || Integer.valueOf(RaptorActionType.FORCE_UNPUBLISH.getId()).equals(action))) {
            onModeration(json);
        } else {
            route(message.getAddressId(), message);
        }
    }

    /** A legacy request: a state request (an object message) or a connect request. */
    private void onRequest(Map<String, Object> request) {
        String from = (String) request.get("from");
        Map<String, Object> data = (Map<String, Object>) request.get("data");
        if (Integer.valueOf(0).equals(data.get("type"))) {
            for (Map<String, Object> objectAction : (List<Map<String, Object>>) data.get("actions")) {
                String sessionId = (String) objectAction.get("objectKey");
                Map<String, Object> value = new LinkedHashMap<String, Object>(streamsOf(sessionId));
                value.put("connections", Collections.singletonMap("connectionsCount", connectionsOf(sessionId).size()));
                Map<String, Object> state = new LinkedHashMap<String, Object>();
                state.put("key", sessionId);
                state.put("value", value);
                reply(from, request.get("id"), state);
            }
        } else {
            String sessionId = (String) data.get("sessionId");
            boolean connected = sessionId != null && !sessionId.isEmpty();
            if (connected) {
                connectionsOf(sessionId).add((String) data.get("uniqueId"));
            }
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("type", 8);
            response.put("sessionId", sessionId);
            response.put("connectSuccess", connected);
            reply(from, request.get("id"), response);
        }
    }

    /** A stream created or destroyed, with key "{session}/STREAMS/{stream}". */
    private void onStream(Map<String, Object> message) {
        Map<String, Object> payload = (Map<String, Object>) message.get("payload");
        String[] key = ((String) payload.get("key")).split("/");
        Map<String, Map<String, Object>> sessionStreams = streamsOf(key[0]);
        Object action = message.get("action");
        Map<String, Object> stream;
        if (Integer.valueOf(RaptorActionType.CREATE.getId()).equals(action)) {
            stream = new LinkedHashMap<String, Object>((Map<String, Object>) payload.get("value"));
            stream.putIfAbsent("connectionId", message.get("id"));
            stream.putIfAbsent("creationTime", System.currentTimeMillis());
            sessionStreams.put(key[2], stream);
            keyAction(KeyAction.PUT, key[0], key[2], stream);
        } else if (Integer.valueOf(RaptorActionType.DELETE.getId()).equals(action)
                && (stream = sessionStreams.remove(key[2])) != null) {
            keyAction(KeyAction.DELETE, key[0], key[2], stream);
        }
    }

    /** Force disconnect or unpublish, sent on to the connection named (for a stream: its publisher). */
    private void onModeration(Map<String, Object> message) {
        Map<String, Object> payload = (Map<String, Object>) message.get("payload");
        RaptorActionType action = RaptorActionType.fromTypeCode((Integer) message.get("action"));
        if (action == RaptorActionType.FORCE_UNPUBLISH) {
            Map<String, Object> stream = streamsOf((String) payload.get("sessionId")).get(payload.get("streamId"));
            if (stream == null) {
                return;
            }
            payload.put("connectionId", stream.get("connectionId"));
        }
        String connectionId = (String) payload.get("connectionId");
        RaptorMessage moderation = new RaptorMessage((String) message.get("id"), RaptorMessageType.MODERATION, action, payload);
        route(new String[] { connectionId }, new Message(connectionId, encoder.encode(moderation), MessageType.MESSAGE));
    }

    private void keyAction(String action, String sessionId, String streamId, Map<String, Object> stream) {
        Map<String, Object> keyAction = new LinkedHashMap<String, Object>();
        keyAction.put("type", 3);
        keyAction.put("action", action);
        keyAction.put("objectKey", sessionId);
        keyAction.put("key", streamId);
        keyAction.put("value", stream);
        reply(sessionId, null, keyAction);
    }

    private void reply(String address, Object id, Map<String, Object> data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("type", 4);
        reply.put("id", id);
        reply.put("data", data);
        route(new String[] { address }, new Message(address, encoder.encode(reply), MessageType.MESSAGE));
    }

    /** Writes the message once to every connection subscribed to one of the addresses. */
    private void route(String[] addresses, Message message) {
        Set<IoSession> recipients = new LinkedHashSet<IoSession>();
        for (String address : addresses) {
            recipients.addAll(subscribers.getOrDefault(address, Collections.<IoSession>emptySet()));
        }
        for (IoSession recipient : recipients) {
            recipient.write(message);
        }
    }

    private Map<String, Map<String, Object>> streamsOf(String sessionId) {
        return streams.computeIfAbsent(sessionId, s -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    private Set<String> connectionsOf(String sessionId) {
        return connections.computeIfAbsent(sessionId, s -> ConcurrentHashMap.<String>newKeySet());
    }
}
