package com.opentok.view.svgandroid;

import com.caverock.androidsvg.SVGParseException;

/** Reads SVG images, handing the parsing on to androidsvg. */
public class SVGParser {

    public static SVG getSVGFromString(String svgString) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(svgString));
        } catch (SVGParseException e) {
            // Parse failures become unchecked, so callers of this overload need no
            // SVGParseException handling.
            throw new IllegalArgumentException("invalid SVG", e);
        }
    }

    /**
     * Reads an SVG image in which the colour searchColor (an opaque ARGB int, written #RRGGBB
     * in the image) is replaced by replaceColor.
     */
    public static SVG getSVGFromString(String svgString, int searchColor, int replaceColor) {
        // Alpha is dropped and the hex is lower case, so 0xFFFF0000 becomes #ff0000.
        String search = String.format("#%06x", searchColor & 0xFFFFFF);
        String replace = String.format("#%06x", replaceColor & 0xFFFFFF);
        // The (?i) flag makes #FF0000 in the image match #ff0000 as well.
        return getSVGFromString(svgString.replaceAll("(?i)" + search, replace));
    }
}
