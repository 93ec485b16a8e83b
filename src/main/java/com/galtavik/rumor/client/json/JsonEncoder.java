package com.galtavik.rumor.client.json;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonEncoder wraps ObjectMapper for convenient use with rumor JSON messages
 */
public class JsonEncoder
{
    private static final Logger log = LoggerFactory.getLogger(JsonEncoder.class);
    private ObjectMapper mapper;

    public JsonEncoder(ObjectMapper mapper)
    {
        this.mapper = mapper;
    }

    /**
     * Encode an object into its json string representation
     * 
     * @param object
     *            the object to encode
     * @return the json representation. null if failed.
     */
    public String encode(Object object)
    {
        String jsonString = null;

        // On failure this returns null after logging, so callers must check for null before
        // sending.
        try {
            jsonString = mapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error("Failed to encode " + object + " because: " + e.getMessage(), e);
        }

        return jsonString;
    }
}
