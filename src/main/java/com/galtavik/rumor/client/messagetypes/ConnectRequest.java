/*
 * Holds the five values of a connect request for Jackson to serialize; fieldVisibility ANY lets
 * Jackson read the private fields directly, since the class has no getters.
 */
package com.galtavik.rumor.client.messagetypes;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Legacy request data asking to connect a client to a session.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ConnectRequest {

    private Map<String, Object> params;
    private Map<String, Object> credentials;
    private Map<String, Object> sessionProperties;
    private String sessionId;
    private String uniqueId;

    /**
     * The maps are stored by reference, so changes the caller makes to them afterwards show in the
     * serialized request.
     */
    public ConnectRequest(final Map<String, Object> params,
                          final Map<String, Object> credentials,
                          final Map<String, Object> sessionProperties,
                          final String sessionId,
                          final String uniqueId) {
        this.params = params;
        this.credentials = credentials;
        this.sessionProperties = sessionProperties;
        this.sessionId = sessionId;
        this.uniqueId = uniqueId;
    }
}
