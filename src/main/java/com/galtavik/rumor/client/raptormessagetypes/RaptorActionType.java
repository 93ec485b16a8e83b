/*
 * Maps each protocol action to a fixed integer code. Jackson writes the enum as that bare number
 * through getId and reads it back through the nested deserializer, which looks the number up with
 * fromTypeCode.
 */
package com.galtavik.rumor.client.raptormessagetypes;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public enum RaptorActionType {
    CONNECT(100),
    CREATE(101),
    UPDATE(102),
    DELETE(103),
    STATE(104),
    FORCE_DISCONNECT(105),
    FORCE_UNPUBLISH(106),
    SIGNAL(107),
    CREATE_ARCHIVE(108),
    CLOSE_ARCHIVE(109),
    START_RECORDING_SESSION(110),
    STOP_RECORDING_SESSION(111),
    START_RECORDING_STREAM(112),
    STOP_RECORDING_STREAM(113),
    LOAD_ARCHIVE(114),
    START_PLAYBACK(115),
    STOP_PLAYBACK(116),
    APPSTATE_PUT(117),
    APPSTATE_DELETE(118),
    OFFER(119),
    ANSWER(120),
    PRANSWER(121),
    CANDIDATE(122),
    SUBSCRIBE(123);

    private int id;

    private RaptorActionType(int val) {
        this.id = val;
    }

    @JsonValue
    public int getId() {
        return id;
    }

    /**
     * Scans every constant in order; a code with no match, such as 99 or 124, yields null rather
     * than an exception.
     */
    public static RaptorActionType fromTypeCode(int id) {
        for (RaptorActionType action : RaptorActionType.values())
            if (action.getId() == id)
                return action;
        return null;
    }

    public static class RaptorActionTypeDeserializer extends JsonDeserializer<RaptorActionType> {

        @Override
        public RaptorActionType deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {

            // getIntValue needs the current token to be a number; a JSON string or another kind of
            // token makes it throw instead of producing a code.
            return RaptorActionType.fromTypeCode(jp.getIntValue());
        }
    }
}
