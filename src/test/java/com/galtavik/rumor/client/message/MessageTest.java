/*
 * Checks Message's binary form by decoding what encode produced, once with params and data and
 * once without. Also checks that decode refuses a frame whose field lengths run past the bytes
 * given.
 */
package com.galtavik.rumor.client.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class MessageTest {

    @Test
    public void decodeReadsWhatEncodeWrites() {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("uniqueId", "conn-a");
        params.put("notifyDisconnectAddress", "host");
        // The address holds a non-ASCII character and the data is JSON text, and both must come
        // back unchanged. The params are compared as maps, so entry order does not matter.
        Message full = Message.decode(new Message(new String[] { "a", "session/é" }, "{\"x\":1}", MessageType.MESSAGE, params).encode());
        assertEquals(MessageType.MESSAGE, full.getMessageType());
        assertArrayEquals(new String[] { "a", "session/é" }, full.getAddressId());
        assertEquals(params, full.getParams());
        assertEquals("{\"x\":1}", new String(full.getData()));

        // With no params and empty data, decode gives an empty params map and null data, not an
        // empty array.
        Message empty = Message.decode(new Message(new String[] { "a" }, "", MessageType.SUBSCRIBE).encode());
        assertArrayEquals(new String[] { "a" }, empty.getAddressId());
        assertTrue(empty.getParams().isEmpty());
        assertNull(empty.getData());
    }

    /**
     * decode must throw IllegalArgumentException instead of reading past the end of the array.
     */
    @Test(expected = IllegalArgumentException.class)
    public void decodeRejectsAFieldLongerThanItsFrame() {
        // an 8-byte frame whose one address claims 200 bytes
        Message.decode(new byte[] { 0, 0, 0, 8, 0, 0, 2, 1, 0, (byte) 200, 'a', 'b' });
    }
}
