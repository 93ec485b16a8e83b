package com.galtavik.rumor.client.messagetypes;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy message (type 3): a key of the object named by objectKey was put
 * or deleted.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class KeyAction {

    public static final String PUT = "put";
    public static final String DELETE = "delete";

    /**
     * The fixed type 3 is serialized along with the other private fields.
     */
    private int type = 3;
    private String action;
    private String objectKey;
    private String key;
    private Object value;

    /**
     * Reads a key action from its JSON fields.
     */
    public static KeyAction getKeyAction(Map<String, Object> fields) {
        KeyAction keyAction = new KeyAction();
        keyAction.action = (String) fields.get("action");
        keyAction.objectKey = (String) fields.get("objectKey");
        keyAction.key = (String) fields.get("key");
        keyAction.value = fields.get("value");
        return keyAction;
    }

    public String getAction() {
        return action;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
