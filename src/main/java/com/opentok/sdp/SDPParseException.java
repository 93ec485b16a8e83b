package com.opentok.sdp;

/** A line of a session description that doesn't follow RFC 4566. */
public class SDPParseException extends SDPException {

    private static final long serialVersionUID = 1L;

    /**
     * Being an SDPException, a catch of that type also covers parse failures.
     */
    public SDPParseException(String message) {
        super(message);
    }

}
