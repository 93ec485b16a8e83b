/*
 * Builds a SessionDescription from SDP text line by line. Lines before the first "m=" line are
 * session lines. Each "m=" line starts a media description, which takes the following "a=" lines
 * as attributes and other lines as plain lines.
 */
package com.opentok.sdp;

public class SDPFactory {

    /** Reads a session description such as an RTSP DESCRIBE answer carries. */
    public static SessionDescription parseSessionDescription(String text) throws SDPParseException {
        SessionDescription sessionDescription = new SessionDescription();
        MediaDescription mediaDescription = null;
        // Accepts both CRLF and bare LF line ends; blank lines are skipped.
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=' || line.charAt(0) < 'a' || line.charAt(0) > 'z') {
                throw new SDPParseException("Malformed SDP line: " + line);
            }
            // The v= line is stored in the session lines, so this check applies only to the first
            // non-blank line.
            if (sessionDescription.lines.isEmpty() && !line.startsWith("v=")) {
                throw new SDPParseException("SDP does not begin with v=: " + line);
            }
            if (line.startsWith("m=")) {
                mediaDescription = new MediaDescription(new MediaDescription.Media(line.substring(2)));
                sessionDescription.addMediaDescription(mediaDescription);
            } else if (null == mediaDescription) {
                sessionDescription.lines.add(line);
            } else if (line.startsWith("a=")) {
                mediaDescription.addAttribute(Attribute.parse(line));
            } else {
                mediaDescription.lines.add(line);
            }
        }
        return sessionDescription;
    }

}
