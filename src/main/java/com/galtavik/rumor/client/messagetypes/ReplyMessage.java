package com.galtavik.rumor.client.messagetypes;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy message (type 4): a reply or notification from the session server.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ReplyMessage {

    private int type = 4;
    private String id;
    /**
     * No setter or constructor fills id or data; only Jackson deserialization does.
     */
    private Object data;

    public Object getData() {
        return data;
    }
}
