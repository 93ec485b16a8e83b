package com.opentok.sdp;

import java.util.ArrayList;
import java.util.List;

/** One media of a session description: its "m=" line, then its other lines and attributes. */
public class MediaDescription {

    /** The "m=" line: media type, port, transport protocol and formats. */
    public static class Media {

        private final String value;

        Media(String value) throws SDPParseException {
            String[] fields = value.split(" ");
            // Needs four or more single-space fields and a numeric port, optionally followed by
            // /count. "video 5000 RTP/AVP 96" passes; "video x RTP/AVP 96" throws.
            if (fields.length < 4 || !fields[1].matches("\\d+(/\\d+)?")) {
                throw new SDPParseException("Malformed SDP media: m=" + value);
            }
            this.value = value;
        }

        /** audio, video, ... */
        public String getMediaType() {
            // The constructor guarantees a space, so this never gets -1.
            return value.substring(0, value.indexOf(' '));
        }

        @Override
        public String toString() {
            return "m=" + value;
        }

    }

    private final Media media;

    // i=, c=, b= and k= lines, in their order
    final List<String> lines = new ArrayList<String>();

    private final List<Attribute> attributes = new ArrayList<Attribute>();

    MediaDescription(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /** The first attribute of that name, or null. */
    public Attribute getAttribute(String name) {
        for (Attribute attribute : attributes) {
            // Names are compared case-sensitively.
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    @Override
    public String toString() {
        // Writes the m= line, then the other lines, then the attributes, each ending in CRLF.
        // Attributes always follow the other lines.
        StringBuilder text = new StringBuilder(media.toString()).append("\r\n");
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        for (Attribute attribute : attributes) {
            text.append(attribute).append("\r\n");
        }
        return text.toString();
    }

}
