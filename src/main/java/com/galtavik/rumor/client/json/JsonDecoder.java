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
 * Json decoder
 * JsonDecoder wraps ObjectMapper for convenient use with rumor JSON messages
 */
public class JsonDecoder
{
    private static final Logger log = LoggerFactory.getLogger(JsonDecoder.class);
    private ObjectMapper mapper;

    public JsonDecoder(ObjectMapper mapper)
    {
        this.mapper = mapper;
    }

    /**
     * Decode a json string into a message object that must be a ReplyMessage,
     * a RequestMessage, an ObjectMessage, a KeyMessage, an ObjectAction, a
     * KeyAction or a RaptorMessage.
     * 
     * @param jsonString
     * @return the message object decoded. null if failed.
     */
    public Object decode(String jsonString)
    {
        try {
            // Parse jsonString as a tree using jackson ability to process to tree without knowing what it is
            JsonNode o = mapper.readTree(jsonString);
            JsonNode typeNode = o.get("type");
            // A message without "type" yields null rather than an exception.
            if (typeNode == null || o.isNull()) {
                log.warn("JsonDecoder.decode did not find type for jsonString: " + jsonString);
                return null;
            }
            // asInt also converts numeric text. A value that cannot be converted gives 0, which is
            // decoded as an ObjectMessage.
            int type = typeNode.asInt();

            // Using the type from the received json string convert the json value
            // to the right java object
            
            if (type == 4) {
            	ReplyMessage rm = mapper.readValue(o, ReplyMessage.class);
                return rm;
            }
            else if(type == 5) {
            	RequestMessage rm = mapper.readValue(o, RequestMessage.class);
                return rm;
            }
            else if (type == 0) {
                ObjectMessage om = mapper.readValue(o, ObjectMessage.class);
                return om;
            }
            else if (type == 2) {
                KeyMessage km = mapper.readValue(o, KeyMessage.class);
                return km;
            }
            else if (type == 1) {
                ObjectAction oa = mapper.readValue(o, ObjectAction.class);
                return oa;
            }
            else if (type == 3) {
                KeyAction ka = mapper.readValue(o, KeyAction.class);
                return ka;
            }
            else {
                // An unknown code returns null, just as a parse failure does.
                if (null == RaptorMessageType.fromTypeCode(type)) {
                    return null;
                }

                RaptorMessage rm = mapper.readValue(o, RaptorMessage.class);
                return rm;
            }
        } catch (Exception e) {
            // Parse and mapping errors are logged and swallowed, so callers only see null.
            log.error(
                "decode: failed to decode json: " + jsonString + " because: " + e.getMessage(), e);
        }
        return null;
    }
}
