/*
 * Parses one SDP "a=" line into a name and an optional value, and prints it back in the same form.
 */
package com.opentok.sdp;

/** An SDP attribute line: "a=name:value", or "a=name" for a property attribute. */
public class Attribute {

    private final String name;

    private final String value;

    private Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Attribute parse(String line) throws SDPParseException {
        // Rejects lines without the "a=" prefix, with nothing after it, or with an empty name such
        // as "a=:x".
        if (!line.startsWith("a=") || line.length() < 3 || line.charAt(2) == ':') {
            throw new SDPParseException("Malformed SDP attribute: " + line);
        }
        // Splits at the first colon only, so any later colons stay in the value: "a=x:1:2" gives
        // name x and value "1:2".
        int colon = line.indexOf(':');
        if (colon < 0) {
            return new Attribute(line.substring(2), null);
        }
        return new Attribute(line.substring(2, colon), line.substring(colon + 1));
    }

    public String getName() {
        return name;
    }

    /** The value, or null for a property attribute. */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "a=" + name + (null == value ? "" : ":" + value);
    }

}
