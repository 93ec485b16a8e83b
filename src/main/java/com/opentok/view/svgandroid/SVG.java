package com.opentok.view.svgandroid;

import android.graphics.Picture;

/** A parsed SVG image; androidsvg draws it. */
public class SVG {
    private com.caverock.androidsvg.SVG svg;

    SVG(com.caverock.androidsvg.SVG svg) {
        this.svg = svg;
    }

    /** The image recorded as a Picture at its own size. */
    public Picture getPicture() {
        // Records a new Picture on every call; nothing here keeps the result.
        return svg.renderToPicture();
    }
}
