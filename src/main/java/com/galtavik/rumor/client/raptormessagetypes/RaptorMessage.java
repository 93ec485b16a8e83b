/*
 * Envelope for one protocol message: an id, a message type, an action, a free-form payload map and
 * a replyTo. Code builds it through the argument constructors, while Jackson uses the no-argument
 * constructor and setters, decoding type and action from integer codes with each enum's own
 * deserializer. replyTo has no setter, so the four-argument constructor sets it to an empty string
 * and the five-argument one to the given value.
 */
package com.galtavik.rumor.client.raptormessagetypes;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class RaptorMessage {

    private RaptorMessageType type        = null;
    private RaptorActionType action       = null;
    /**
     * The map is kept by reference, not copied, so later changes by whoever passed it in show
     * through getPayload.
     */
    private Map<String, Object> payload   = null;
    private String id                     = null;
    /**
     * This stays null after the no-argument constructor, unlike the empty string the four-argument
     * constructor stores, so getReplyTo can return either.
     */
    private String replyTo                = null;

    public RaptorMessage(final String id,
                        final RaptorMessageType type,
                        final RaptorActionType action,
                        final Map<String, Object> payload) {
        this.id = id;
        this.type = type;
        this.action = action;
        this.payload = payload;
        this.replyTo = "";
    }

    public RaptorMessage(final String id,
            final RaptorMessageType type,
            final RaptorActionType action,
            final Map<String, Object> payload,
            final String replyTo) {
            this.id = id;
            this.type = type;
            this.action = action;
            this.payload = payload;
            this.replyTo = replyTo;
    }

    public RaptorMessage() {
        // required for Jackson JSON deserialization
    }

    public RaptorMessageType getType() {
        return type;
    }

    /**
     * Routes the JSON integer, e.g. 104, through RaptorMessageType.fromTypeCode to CONNECTION; an
     * unknown code sets type to null.
     */
    @JsonDeserialize(using = RaptorMessageType.RaptorMessageTypeDeserializer.class)
    public void setType(final RaptorMessageType type) {
        this.type = type;
    }

    public RaptorActionType getAction() {
        return action;
    }

    @JsonDeserialize(using = RaptorActionType.RaptorActionTypeDeserializer.class)
    public void setAction(final RaptorActionType action) {
        this.action = action;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(final Map<String, Object> payload) {
        this.payload = payload;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * id and replyTo are left out of this string.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("RaptorMessage [");
        s.append(new StringBuilder("type: ").append(this.type).toString());
        s.append(new StringBuilder(", action: ").append(this.action).toString());
        s.append(new StringBuilder(", payload: ").append(this.payload).append("]").toString());
        return s.toString();
    }

    public String getReplyTo() {
        return this.replyTo;
    }
}
