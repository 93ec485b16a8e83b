/*
 * Runs Rumor clients against a RumorServer that is started for each test and stopped after it,
 * together with every client built through client(). Each client gets a dynamic-proxy handler that
 * queues each callback as its method name plus its argument array. await drains that queue in
 * order until the wanted name appears, so any event it passes over is gone for later waits.
 * connect repeats the join sequence: open the Rumor connection, wait for onClientConnected, then
 * send the session parameters and require a successful connect response. Two tests skip the
 * session flow: one feeds a reply straight into OpentokRumorMessageHandler, and one uses the bare
 * RumorClient.
 */
package com.galtavik.rumor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galtavik.rumor.client.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessageType;
import com.opentok.stubs.RumorServer;

/** Clients of one session, through OpentokRumorClient and RumorServer on localhost:5560. */
public class RumorSessionTest {
    private static final String SESSION = "session1";
    private final RumorServer server = new RumorServer(RumorServer.DEFAULT_PORT);
    /**
     * Holds every client built by client(), so stop() can terminate them after the test even when
     * an assertion failed midway.
     */
    private final List<OpentokRumorClient> clients = new ArrayList<OpentokRumorClient>();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        for (OpentokRumorClient client : clients) {
            client.terminate();
        }
        server.stop();
    }

    /** A handler whose calls go to events. */
    private <T> T handler(Class<T> type, final BlockingQueue<Object[]> events) {
        // The proxy implements only the given interface and records each call as {method name,
        // argument array} in calling order, then returns null to the caller. For a method with no
        // parameters, Proxy passes null as args, so await then returns null.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            events.add(new Object[] { method.getName(), args });
            return null;
        }));
    }

    /** A client of the given servers whose handler's calls go to events. */
    private OpentokRumorClient client(List<String> servers, String connectionId, final BlockingQueue<Object[]> events) {
        // The client is registered before it tries to connect, so @After terminates it whatever
        // fails later.
        OpentokRumorClient client = new OpentokRumorClient(handler(IOpentokRumorClientHandler.class, events), servers, connectionId, "localhost");
        clients.add(client);
        return client;
    }

    /** Connects a client to the session as SessionImpl does. */
    private OpentokRumorClient connect(String connectionId, final BlockingQueue<Object[]> events) throws Exception {
        OpentokRumorClient client = client(Arrays.asList("localhost"), connectionId, events);
        client.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
        client.setBindAddress("localhost");
        client.connectRumorClient();
        // Session parameters are sent only after the transport reports onClientConnected, and
        // await discards any event that came before it.
        await(events, "onClientConnected");
        OpentokRumorClient.SessionParameters params = new OpentokRumorClient.SessionParameters();
        params.sessionId = SESSION;
        params.connectionId = connectionId;
        client.connectToSession(params);
        // The third argument of the connect response must be Boolean true. A false reply fails
        // here, and a reply that never arrives fails in await.
        assertEquals(true, await(events, "opentokClientReceivedSessionConnectResponse")[2]);
        return client;
    }

    private static Object[] await(BlockingQueue<Object[]> events, String name) throws InterruptedException {
        // The 5-second limit applies to each poll, not to the whole wait, so a steady flow of
        // other events can keep it waiting longer. Every event with another name is dropped.
        for (Object[] event; (event = events.poll(5, TimeUnit.SECONDS)) != null;) {
            if (name.equals(event[0])) {
                // Returns the callback's argument array, so callers index handler parameters by
                // position; for example, [2] is the third parameter.
                return (Object[]) event[1];
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Builds a stream description in the form createStream takes it, with audio on and video off,
     * which the isHasAudio and isHasVideo assertions later check.
     */
    private static Map<String, Object> stream(String name) {
        Map<String, Object> stream = new HashMap<String, Object>();
        stream.put("fullName", name);
        stream.put("hasAudio", true);
        stream.put("hasVideo", false);
        return stream;
    }

    @Test
    public void secondClientSeesStateAndTheFirstClientsStreams() throws Exception {
        BlockingQueue<Object[]> a = new LinkedBlockingQueue<Object[]>(), b = new LinkedBlockingQueue<Object[]>();
        // conn-a creates s1 before conn-b joins, so conn-b can learn of s1 only through the
        // session state, not as a created event.
        OpentokRumorClient first = connect("conn-a", a);
        first.createStream("conn-a", SESSION, "s1", stream("Ann"));
        await(a, "opentokClientReceivedStreamCreated");

        OpentokRumorClient second = connect("conn-b", b);
        second.getSessionState("conn-b", SESSION, false);
        SessionState state = (SessionState) await(b, "opentokClientReceivedSessionState")[2];
        // Two connections are counted: conn-a and conn-b.
        assertEquals(2, state.getConnectionCount().intValue());
        StreamDescription listed = state.getStreams().get(0);
        assertEquals(Arrays.asList("s1", "conn-a", "Ann"), Arrays.asList(listed.getStreamId(), listed.getConnectionId(), listed.getName()));
        // stream() never puts a creation time in the map, so a positive value must have been
        // filled in between createStream and the state reply.
        assertTrue(listed.isHasAudio() && !listed.isHasVideo() && listed.getCreationTime() > 0);

        // Now that conn-b is in the session, a new stream from conn-a reaches it as a created
        // event. Its first argument is the session id and its second is the description.
        first.createStream("conn-a", SESSION, "s2", stream("Ann"));
        Object[] created = await(b, "opentokClientReceivedStreamCreated");
        assertEquals(SESSION, created[0]);
        assertEquals("s2", ((StreamDescription) created[1]).getStreamId());
        // Destroying s1 reaches conn-b as a destroyed event whose second argument names s1.
        first.destroyStream("conn-a", SESSION, "s1");
        assertEquals("s1", ((StreamDescription) await(b, "opentokClientReceivedStreamDestroyed")[1]).getStreamId());
    }

    @Test
    public void raptorStateReplyCarriesTheConnectionCountAndStreams() throws Exception {
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // No server is involved here: a hand-built STATE RPC response is fed straight into the
        // message handler, addressed to conn-b. In the value map, the "connections" entry carries
        // the count, and each other entry (here s1) is a stream keyed by its id.
        HashMap<String, Object> value = new HashMap<String, Object>();
        value.put("connections", Collections.singletonMap("connectionsCount", 2));
        Map<String, Object> stream = stream("Ann");
        stream.put("connectionId", "conn-a");
        value.put("s1", stream);
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("key", SESSION);
        payload.put("value", value);
        new OpentokRumorMessageHandler(handler(IOpentokRumorClientHandler.class, events)).handleRaptorMessage(new String[] { "conn-b" },
                new RaptorMessage("1", RaptorMessageType.RPC_RESPONSE, RaptorActionType.STATE, payload));
        // The handler must build the same SessionState the server path produced: count 2 and one
        // stream, s1, from conn-a, named Ann.
        SessionState state = (SessionState) await(events, "opentokClientReceivedSessionState")[2];
        assertEquals(2, state.getConnectionCount().intValue());
        assertEquals(Arrays.asList("s1", "conn-a", "Ann"), Arrays.asList(state.getStreams().get(0).getStreamId(),
                state.getStreams().get(0).getConnectionId(), state.getStreams().get(0).getName()));
    }

    @Test
    public void signalReachesItsAddress() throws Exception {
        BlockingQueue<Object[]> a = new LinkedBlockingQueue<Object[]>(), b = new LinkedBlockingQueue<Object[]>();
        OpentokRumorClient first = connect("conn-a", a);
        // conn-b switches to Raptor message mode after joining while conn-a stays Legacy, so the
        // signal has to cross between the two modes.
        connect("conn-b", b).setMessageVersionMode(OpentokRumorClient.MessageVersion.Raptor);
        Map<String, Object> signal = new HashMap<String, Object>();
        signal.put("text", "hello");
        first.sendSignalMessage("conn-a", new String[] { "conn-b" }, signal);
        Object[] received = await(b, "opentokClientReceivedSignalMessage");
        // The receiver's first argument names the sender, and its third carries the payload map
        // with its text entry intact.
        assertEquals("conn-a", received[0]);
        assertNotNull(received[2]);
        assertEquals("hello", ((Map<?, ?>) received[2]).get("text"));
    }

    @Test
    public void connectsAgainAfterTheServerClosedTheSession() throws Exception {
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // Uses the lower-level RumorClient, which is not in clients, so the test disconnects it
        // itself at the end.
        RumorClient client = new RumorClient(handler(IRumorClientHandler.class, events), "localhost");
        client.connect();
        await(events, "rumorClientConnected");
        // Stopping the server drops the open connection, which the handler sees as
        // rumorClientConnectionFailed.
        server.stop();
        await(events, "rumorClientConnectionFailed");
        server.start();
        // The same instance connects again once the server is back, with no new client needed.
        client.connect();
        await(events, "rumorClientConnected");
        client.disconnect();
    }

    @Test
    public void connectMovesOnToTheNextServerWhenOneFails() throws Exception {
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // The first host is in the reserved .invalid domain and cannot resolve, so
        // onClientConnected shows the client moved on to localhost.
        client(Arrays.asList("no-such-host.invalid", "localhost"), "conn-a", events).connectRumorClient();
        await(events, "onClientConnected");
    }
}
