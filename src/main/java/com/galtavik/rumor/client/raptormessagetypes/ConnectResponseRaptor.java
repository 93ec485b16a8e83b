/*
 * Holds the outcome of a connect attempt (a success flag, an integer reason code and a session
 * id), all set once by the constructor and read back through the flag getter, a debug string or an
 * ordered map.
 */
package com.galtavik.rumor.client.raptormessagetypes;

import java.util.LinkedHashMap;

public class ConnectResponseRaptor {

    private boolean  connectSuccess;
    private int      reason;
    private String   sessionId;

    /**
     * These are candidate values for reason; the constructor does not check that the reason it
     * receives is one of them.
     */
    public static final int SUCCESS         = 200;
    public static final int MAX_P2P_USERS   = 409;
    public static final int FAILED          = 404;

    public ConnectResponseRaptor(final boolean connectSuccess, final int reason, final String sessionId) {
        this.connectSuccess = connectSuccess;
        this.reason = reason;
        this.sessionId = sessionId;
    }

    public boolean isConnectSuccess() {
        return connectSuccess;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("ObjectAction [");
        s.append(new StringBuilder(", connectSuccess: ").append(this.connectSuccess).toString());
        s.append(new StringBuilder(", reason: ").append(this.reason).toString());
        s.append(new StringBuilder(", sessionId: ").append(this.sessionId).append("]").toString());
        return s.toString();
    }

    /**
     * Builds a new LinkedHashMap so keys always come out in the order connectSuccess, reason,
     * sessionId, e.g. {connectSuccess=true, reason=200, sessionId=...}; a null sessionId is stored
     * as a null value.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> connectResponse = new LinkedHashMap<String, Object>();
        connectResponse.put("connectSuccess", this.connectSuccess);
        connectResponse.put("reason", this.reason);
        connectResponse.put("sessionId", this.sessionId);
        return connectResponse;
    }
}
