package com.galtavik.rumor.client.messagetypes;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy message (type 0): a list of actions on objects.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ObjectMessage {

    /**
     * The fixed type 0 is serialized with from and actions.
     */
    private int type = 0;
    private String from;
    private List<ObjectAction> actions;

    private ObjectMessage() {
        // required for Jackson JSON deserialization
    }

    /**
     * The list is stored by reference, so later changes to it show in this message.
     */
    public ObjectMessage(final String from, final List<ObjectAction> actions) {
        this.from = from;
        this.actions = actions;
    }
}
