/*
 * Makes ImageViews that show an SVG image, parsed through SVGParser, scaled to fit a fixed width
 * and height, and LinearLayouts that line them up. An invalid SVG string makes the constructor
 * throw IllegalArgumentException.
 */
package com.opentok.view;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.opentok.view.svgandroid.SVGParser;

/** An image button that shows an SVG image at the given size. */
public class SVGViewButton extends ImageView
{
    public SVGViewButton(Context context, String svgString, int width, int height)
    {
        super(context);
        // pictures are drawn in software only
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setScaleType(ScaleType.FIT_CENTER);
        // The picture is recorded once, at the image's own size, and FIT_CENTER then scales it
        // into the view while keeping its aspect ratio.
        setImageDrawable(new PictureDrawable(SVGParser.getSVGFromString(svgString).getPicture()));
        // Width and height are in pixels, or a ViewGroup.LayoutParams constant such as
        // MATCH_PARENT.
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /**
     * With vertical set the buttons stack in a column; otherwise they form a row.
     */
    public static SVGButtonLayout createSVGButtonLayout(Context context, boolean vertical)
    {
        SVGButtonLayout layout = new SVGButtonLayout(context);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return layout;
    }

    /** A row (or column) of SVG buttons. */
    public static class SVGButtonLayout extends LinearLayout
    {
        public SVGButtonLayout(Context context)
        {
            super(context);
        }

        public void addButton(SVGViewButton button)
        {
            addView(button);
        }
    }
}
