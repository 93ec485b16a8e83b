package com.opentok.sdp;

import java.util.ArrayList;
import java.util.List;

/**
 * A session description (RFC 4566): its session lines (v, o, s, c, t, a ...) and its media
 * descriptions. Its text form is what an RTSP ANNOUNCE sends.
 */
public class SessionDescription {

    // the session-level lines, in their order
    final List<String> lines = new ArrayList<String>();

    private final List<MediaDescription> mediaDescriptions = new ArrayList<MediaDescription>();

    public List<MediaDescription> getMediaDescriptions() {
        // Returns the live list, so changes to it show up in toString.
        return mediaDescriptions;
    }

    public int getMediaDescriptionsCount() {
        return mediaDescriptions.size();
    }

    public void addMediaDescription(MediaDescription mediaDescription) {
        mediaDescriptions.add(mediaDescription);
    }

    @Override
    public String toString() {
        // Session lines come first, then each media block, in the order they were parsed or added,
        // every line ending in CRLF.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        for (MediaDescription mediaDescription : mediaDescriptions) {
            text.append(mediaDescription);
        }
        return text.toString();
    }

}
