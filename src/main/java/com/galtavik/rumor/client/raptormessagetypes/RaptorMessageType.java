/*
 * Lists message categories with integer wire codes. Jackson writes each one as its code through
 * getId and reads codes back through the nested deserializer and fromTypeCode, which returns null
 * for a code that no constant has.
 */
package com.galtavik.rumor.client.raptormessagetypes;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public enum RaptorMessageType {

    RPC_REQUEST(100),
    RPC_RESPONSE(101),
    STREAM(102),
    ARCHIVE(103),
    CONNECTION(104),
    APPSTATE(105),
    CONNECTIONCOUNT(106),
    MODERATION(107),
    SIGNAL(108),
    JSEP(109);

    private int id;

    private RaptorMessageType(int id) {
        this.id = id;
    }

    @JsonValue
    public int getId() {
        return id;
    }

    public static RaptorMessageType fromTypeCode(int id) {
        for (RaptorMessageType messageType : RaptorMessageType.values())
            if (messageType.getId() == id)
                return messageType;
        return null;
    }

    public static class RaptorMessageTypeDeserializer extends JsonDeserializer<RaptorMessageType> {

        @Override
        public RaptorMessageType deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {

            // getValueAsInt converts numeric text such as "109" to 109 and falls back to 0 for
            // tokens it cannot convert; 0 matches no constant, so the result is then null.
            return RaptorMessageType.fromTypeCode(jp.getValueAsInt());
        }

    }
}
