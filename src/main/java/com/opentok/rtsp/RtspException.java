/*
 * Checked exception for RTSP errors, with constructors that pass an optional message and cause on
 * to Exception.
 */
package com.opentok.rtsp;

public class RtspException extends Exception {

    private static final long serialVersionUID = 2660454589151621214L;

    public RtspException() {
        super();
    }

    public RtspException(String detailMessage) {
        super(detailMessage);
    }

    public RtspException(Throwable throwable) {
        super(throwable);
    }

    public RtspException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
