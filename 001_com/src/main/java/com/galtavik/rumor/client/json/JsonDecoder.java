package com.galtavik.rumor.client.json;

import com.galtavik.rumor.client.messagetypes.KeyAction;
import com.galtavik.rumor.client.messagetypes.KeyMessage;
import com.galtavik.rumor.client.messagetypes.ObjectAction;
import com.galtavik.rumor.client.messagetypes.ObjectMessage;
import com.galtavik.rumor.client.messagetypes.ReplyMessage;
import com.galtavik.rumor.client.messagetypes.RequestMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessage;
import com.galtavik.rumor.client.raptormessagetypes.RaptorMessageType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonDecoder wraps ObjectMapper for convenient use with rumor JSON messages
 */
public class JsonDecoder {

    private final static Logger log = LoggerFactory.getLogger(JsonDecoder.class);

    private ObjectMapper mapper;

    public JsonDecoder(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public Object decode(String jsonString) {
        try {
            JsonNode root = mapper.readTree(jsonString);
            JsonNode typeJson = root.get("type");
            if (typeJson == null || root.isNull()) {
                log.warn("JsonDecoder.decode did not find type for jsonString: " + jsonString);
                return null;
            }
            int type = typeJson.asInt();
            if (type == 4) {
                ReplyMessage rm = mapper.readValue(root, ReplyMessage.class);
                return rm;
            } else if (type == 5) {
                RequestMessage rm = mapper.readValue(root, RequestMessage.class);
                return rm;
            } else if (type == 0) {
                ObjectMessage om = mapper.readValue(root, ObjectMessage.class);
                return om;
            } else if (type == 2) {
                KeyMessage km = mapper.readValue(root, KeyMessage.class);
                return km;
            } else if (type == 1) {
                ObjectAction oa = mapper.readValue(root, ObjectAction.class);
                return oa;
            } else if (type == 3) {
                KeyAction ka = mapper.readValue(root, KeyAction.class);
                return ka;
            } else {
                if (RaptorMessageType.fromTypeCode(type) == null) return null;
                RaptorMessage rm = mapper.readValue(root, RaptorMessage.class);
                return rm;
            }
        } catch (Exception e) {
            log.error("decode: failed to decode json: " + jsonString + " because: " + e.getMessage(), e);
        }
        return null;
    }
}
