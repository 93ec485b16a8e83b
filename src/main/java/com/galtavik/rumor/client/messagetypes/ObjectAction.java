package com.galtavik.rumor.client.messagetypes;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy message (type 1): an action on the object named by objectKey
 * (action 0 reads it).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ObjectAction {

    /**
     * The fixed type 1 is serialized with the other private fields.
     */
    private int type = 1;
    private int action;
    private String objectKey;
    private Object value;
    private boolean recursive;

    private ObjectAction() {
        // required for Jackson JSON deserialization
    }

    /**
     * Nothing is validated; value and objectKey may be null, and action is any int.
     */
    public ObjectAction(final int action, final String objectKey, final Object value, final boolean recursive) {
        this.action = action;
        this.objectKey = objectKey;
        this.value = value;
        this.recursive = recursive;
    }
}
