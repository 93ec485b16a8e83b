/*
 * Checks that JsonDecoder picks a message class from the numeric type field of text written by
 * JsonEncoder, with both sharing one ObjectMapper. The array index in the table test is the type
 * code, from 0 for ObjectMessage to 5 for RequestMessage. Nested data and a RaptorMessage round
 * trip are checked too, and so is text that maps to no type.
 */
package com.galtavik.rumor.client.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.galtavik.rumor.client.messagetypes.KeyAction;
import com.galtavik.rumor.client.messagetypes.KeyMessage;
import com.galtavik.rumor.client.messagetypes.ObjectAction;
import com.galtavik.rumor.client.messagetypes.ObjectMessage;
import com.galtavik.rumor.client.messagetypes.ReplyMessage;
import com.galtavik.rumor.client.messagetypes.RequestMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorActionType;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessageType;

public class JsonDecoderTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonDecoder decoder = new JsonDecoder(mapper);
    private final JsonEncoder encoder = new JsonEncoder(mapper);

    @Test
    public void eachTypeCodeGivesItsMessage() {
        // The entries at indexes 2, 3 and 4 are null, so those codes are tested with JSON that
        // carries the type field and nothing else.
        Object[] encoded = { new ObjectMessage("c", Collections.singletonList(new ObjectAction(0, "s", null, true))),
                new ObjectAction(0, "s", null, true), null, null, null, new RequestMessage("c", "0", null) };
        Class<?>[] byType = { ObjectMessage.class, ObjectAction.class, KeyMessage.class, KeyAction.class, ReplyMessage.class, RequestMessage.class };
        for (int type = 0; type < byType.length; type++) {
            // For example, type 3 becomes {"type":3} and must decode to KeyAction.
            String json = encoded[type] != null ? encoder.encode(encoded[type]) : "{\"type\":" + type + "}";
            assertEquals(byType[type], decoder.decode(json).getClass());
        }
        // A reply's data stays a plain map even when it holds a type field of its own, here 8.
        ReplyMessage reply = (ReplyMessage) decoder.decode("{\"type\":4,\"id\":\"1\",\"data\":{\"type\":8}}");
        assertEquals(8, ((Map<?, ?>) reply.getData()).get("type"));
        // RaptorMessage is not in the table; this round trip checks that its action survives
        // encoding and decoding.
        RaptorMessage signal = (RaptorMessage) decoder.decode(encoder.encode(
                new RaptorMessage("c", RaptorMessageType.SIGNAL, RaptorActionType.SIGNAL, Collections.<String, Object>emptyMap())));
        assertEquals(RaptorActionType.SIGNAL, signal.getAction());
    }

    @Test
    public void textWithoutAKnownTypeGivesNull() {
        // A missing type, an unmapped code such as 42, and text that is not JSON all give null
        // rather than an exception.
        assertNull(decoder.decode("{\"data\":{}}"));
        assertNull(decoder.decode("{\"type\":42}"));
        assertNull(decoder.decode("not json"));
    }
}
