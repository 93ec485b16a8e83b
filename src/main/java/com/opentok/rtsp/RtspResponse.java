/*
 * Parses an RTSP response starting at the buffer's position: the status line, header lines up to
 * the first empty line, then the body, leaving the position just after it. A status line that does
 * not start with RTSP/, or whose code is not a number, raises RtspException. toString writes the
 * parsed response back as text, always labelled RTSP/1.0.
 */
package com.opentok.rtsp;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP/1.0 response parsed from the bytes read: status line, headers and a body of
 * Content-Length bytes. A response cut short throws BufferUnderflowException.
 */
public class RtspResponse {
    private int statusCode;
    private String reason;
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body = new byte[0];

    public RtspResponse(ByteBuffer buffer) throws RtspException {
        String statusLine = readLine(buffer);
        // The limit of 3 keeps spaces inside the reason phrase: "RTSP/1.0 404 Not Found" splits
        // into RTSP/1.0, 404 and "Not Found".
        String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("RTSP/")) {
            throw new RtspException("not an RTSP response: " + statusLine);
        }
        try {
            statusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new RtspException("bad status code: " + statusLine, e);
        }
        reason = status.length > 2 ? status[2] : "";
        // Lines with no colon or a leading colon are skipped; a repeated name keeps its first
        // position but takes the last value.
        for (String line = readLine(buffer); !line.isEmpty(); line = readLine(buffer)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String length = getHeader("Content-Length");
        if (null != length) {
            // A Content-Length that is not a number throws NumberFormatException rather than
            // RtspException.
            body = new byte[Integer.parseInt(length)];
            buffer.get(body);
        }
    }

    /**
     * Reads bytes up to and including the next '\n', drops every '\r', and takes each byte as one
     * character.
     */
    private static String readLine(ByteBuffer buffer) {
        StringBuilder line = new StringBuilder();
        for (char c = (char) buffer.get(); '\n' != c; c = (char) buffer.get()) {
            if ('\r' != c) {
                line.append(c);
            }
        }
        return line.toString();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** A header by its name, in any case. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public String getCSeq() {
        return getHeader("CSeq");
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        StringBuilder response = new StringBuilder("RTSP/1.0 ").append(statusCode).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            response.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The body is decoded as UTF-8 only for display.
        return response.append("\r\n").append(new String(body, Charset.forName("UTF-8"))).toString();
    }
}
