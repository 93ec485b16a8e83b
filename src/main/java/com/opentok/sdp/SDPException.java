package com.opentok.sdp;

/** A session description (RFC 4566) that can't be read or built. */
public class SDPException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, never a cause.
     */
    public SDPException(String message) {
        super(message);
    }

}
