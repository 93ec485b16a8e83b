package com.galtavik.rumor.client.messagetypes;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy message (type 5): a request from an address, answered by a
 * {@link ReplyMessage} to that address.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RequestMessage {

    private int type = 5;
    private String from;
    private String id;
    private Object data;

    private RequestMessage() {
        // required for Jackson JSON deserialization
    }

    /**
     * from is the address the answering ReplyMessage goes to; all three values are stored
     * unchecked.
     */
    public RequestMessage(final String from, final String id, final Object data) {
        this.from = from;
        this.id = id;
        this.data = data;
    }
}
