package com.galtavik.rumor.client.json;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonEncoder wraps ObjectMapper for convenient use with rumor JSON messages
 */
public class JsonEncoder {

    private final static Logger log = LoggerFactory.getLogger(JsonEncoder.class);
    private ObjectMapper mapper;

    public JsonEncoder(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public String encode(Object object){
        java.lang.String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error("Failed to encode " + object + " because: " + e.getMessage(), e);
        }
        return jsonString;
    }
}
