/*
 * Builds a full-size placeholder panel with a dark background, a tinted SVG button centred in it,
 * and an "Audio only" label placed below the button. The label starts invisible. When the view's
 * visibility changes and the parent layout is wider than 150 dp, the label is shown, and a task is
 * handed to Workers.submitToMainLoop to hide it again. getPlaceholderFrame renders the same SVG
 * markup onto a 320x240 bitmap and converts it into a planar YV12 byte frame through getYV12 and
 * encodeYV12.
 */
package com.opentok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.runtime.Workers;
import com.opentok.view.svgandroid.SVG;
import com.opentok.view.svgandroid.SVGParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnderlayView extends RelativeLayout
{
    private static Logger logger = LoggerFactory.getLogger("opentok-view");
    
    /**
     * Layout passed in as viewToFill; only its layout-params width is read, in
     * onVisibilityChanged, to decide whether the label has room to show.
     */
    private RelativeLayout parentView;
    private LayoutParams myLayoutParams;
    private TextView audioLabel;
    /**
     * Holds the SVG button; its id is the anchor the label's BELOW rule points to.
     */
    private SVGViewButton.SVGButtonLayout audioImageContainer;
    
    public UnderlayView(Context context, RelativeLayout viewToFill)
    {
        super(context);
        // Parent view
        this.parentView = viewToFill;
        // Set my size to MATCH_PARENT for both the width and height
        myLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        myLayoutParams.setMargins(0, 0, 0, 0);
        // Fills the parent in both directions with no margins, so the background covers the whole
        // area it underlays.
        this.setLayoutParams(myLayoutParams);
        this.setBackgroundColor(0xFF282828);
        // Setup the Drawable and Image View (goes on top of this)
        int W = measurePixels(70);
        int H = measurePixels(70);
        SVGViewButton view = new SVGViewButton(
                context,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><!-- Generator: Adobe Illustrator 16.0.0, SVG Export Plug-In . SVG Version: 6.00 Build 0)  --><svg version=\"1.2\" baseProfile=\"tiny\" id=\"_x31_0_device_access_switch_camera\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\" width=\"96px\" height=\"96px\"  viewBox=\"0 0 96 96\" xml:space=\"preserve\"> <path fill=\"#FFFFFF\" d=\"M62.342,53.146l-4.294,0.023v6.374c0,7.964-6.416,11.76-14.303,11.76c-7.891,0-14.306-3.796-14.306-11.76 V53.17l-4.145-0.023c0,0-0.49,0.777-0.49,1.686c0,0.91,0.49,1.343,0.49,1.343h1.679v3.364c0,6.93,3.801,11.549,11.767,13.567v3.221 c0,0,0.991,0.496,3.359,0.67v3.426c-8.417,0.34-13.443,1.678-13.443,3.279v1.271c0,1.854,6.77,3.361,15.126,3.361 c8.353,0,15.125-1.507,15.125-3.361v-1.271c0-1.602-5.03-2.939-13.444-3.279v-3.426c2.378-0.174,3.361-0.67,3.361-0.67v-3.253 c7.941-2.076,11.764-6.856,11.764-13.535v-3.364h1.753c0,0,0.769-0.437,0.769-1.421C63.11,53.776,62.342,53.146,62.342,53.146z M43.783,66.979c5.574,0,10.086-2.971,10.086-6.639V33.277c0-3.666-4.512-6.638-10.086-6.638c-5.568,0-10.082,2.972-10.082,6.638 V60.34C33.701,64.008,38.214,66.979,43.783,66.979z\"/> <path fill=\"#FFFFFF\" d=\"M48.833,7.787l-0.777,2.984c4.878,1.922,9.418,4.899,13.161,8.641c3.741,3.741,6.716,8.282,8.639,13.159 l2.983-0.776c-2.146-5.354-5.451-10.341-9.558-14.449C59.166,13.231,54.188,9.936,48.833,7.787z\"/> <path fill=\"#FFFFFF\" d=\"M49.576,19.615c2.586,1.112,5.169,2.543,7.17,4.548c2.007,2.007,3.469,4.615,4.578,7.201l2.571-1.243 c-1.295-3.071-2.825-5.779-5.174-8.126c-2.299-2.304-5.084-4.056-8.123-5.354L49.576,19.615z\"/><path fill=\"#FFFFFF\" d=\"M48.833,7.787l-0.777,2.984c4.878,1.922,9.418,4.899,13.161,8.641c3.741,3.741,6.716,8.282,8.639,13.159 l2.983-0.776c-2.146-5.354-5.451-10.341-9.558-14.449C59.166,13.231,54.188,9.936,48.833,7.787z\"/><path fill=\"#FFFFFF\" d=\"M49.576,19.615c2.586,1.112,5.169,2.543,7.17,4.548c2.007,2.007,3.469,4.615,4.578,7.201l2.571-1.243 c-1.295-3.071-2.825-5.779-5.174-8.126c-2.299-2.304-5.084-4.056-8.123-5.354L49.576,19.615z\"/></svg>",
                W, H);
        
        // Same ARGB tint value that getPlaceholderFrame passes as "#99CC00", so the live view and
        // the placeholder frame match.
        view.setColorFilter(   0xFF99CC00
                          );
        LayoutParams audioImageContainerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        audioImageContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        audioImageContainer = SVGViewButton.createSVGButtonLayout(context, false);
        audioImageContainer.addButton(view);
        // setImageAlpha takes 0 to 255, so 100 draws the button partly transparent over the
        // background.
        view.setImageAlpha(100);
        audioImageContainer.setGravity(Gravity.CENTER);
        // The container needs an id before the label's BELOW rule is built from getId().
        // Math.random() is below 1, so the id falls in 0 to Integer.MAX_VALUE - 1.
        audioImageContainer.setId((int)(Math.random()*Integer.MAX_VALUE));
        this.addView(this.audioImageContainer, audioImageContainerParams);
        
        LayoutParams audioLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Without the container's id this rule could not anchor the label under the button.
        audioLabelParams.addRule(RelativeLayout.BELOW, this.audioImageContainer.getId());
        audioLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        audioLabelParams.topMargin = measurePixels(15);
        audioLabel = new TextView(context);
        audioLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        audioLabel.setTextColor(0xFFFFFFFF);
        audioLabel.setText("Audio only");
        // INVISIBLE rather than GONE keeps the label's space in the layout, so showing it later
        // does not shift the button.
        audioLabel.setVisibility(View.INVISIBLE);
        audioLabel.setGravity(Gravity.BOTTOM);
        this.addView(audioLabel,audioLabelParams);
    }

    /**
     * Scales dp to pixels by display density and truncates toward zero; 15 dp at density 1.5 gives
     * 22 px.
     */
    private int measurePixels (int value)
    {
        double density = this.getContext().getResources().getDisplayMetrics().density;
        return (int)(density * value);
    }

    /**
     * Runs on each visibility change of this view or an ancestor. Only the parent's width can make
     * the label visible here; it is never hidden here directly.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        // Check the view size
        if (null != parentView)
        {
            // Get the width of the parent view
            int width = parentView.getLayoutParams().width;
            // Convert to Density independent pixels (for comparison reasons)
            DisplayMetrics metrics = this
                    .getContext().getResources().getDisplayMetrics();
            double density = metrics.density;
            // Example: 480 px at density 2.0 gives 240 dp, which passes the 150 dp test; 280 px
            // gives 140 dp and leaves the label alone.
            width = (int)(width / density); // Convert to DP
            // Check the width
            if ( 150 < width)
            {
                audioLabel.setVisibility(View.VISIBLE);
            }
        }
        

        // Also true when an earlier call already showed the label, so each visibility change while
        // it is shown hands Workers.submitToMainLoop another hide task with the value 3000.
        if (View.VISIBLE == audioLabel.getVisibility())
        {
            Workers.submitToMainLoop(new Runnable() {
                @Override
                public void run()
                {
                    // The task hides the label through the field, not a captured local.
                    if (null != audioLabel)
                    {
                        audioLabel.setVisibility(View.INVISIBLE);
                    }   
                }
            }, 3000);
        }
    }
    
    /**
     * Returns a 320x240 YV12 frame of 320*240*3/2 = 115200 bytes, drawn from the same markup and
     * tint as the live button on the same background colour.
     */
    public byte [] getPlaceholderFrame()
    {
        int w = 320;
        int h = 240;
        int picW = 50;
        int picH = 70;
        
        SVG svg = SVGParser.getSVGFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?><!-- Generator: Adobe Illustrator 16.0.0, SVG Export Plug-In . SVG Version: 6.00 Build 0)  --><svg version=\"1.2\" baseProfile=\"tiny\" id=\"_x31_0_device_access_switch_camera\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\" width=\"96px\" height=\"96px\"  viewBox=\"0 0 96 96\" xml:space=\"preserve\"> <path fill=\"#FFFFFF\" d=\"M62.342,53.146l-4.294,0.023v6.374c0,7.964-6.416,11.76-14.303,11.76c-7.891,0-14.306-3.796-14.306-11.76 V53.17l-4.145-0.023c0,0-0.49,0.777-0.49,1.686c0,0.91,0.49,1.343,0.49,1.343h1.679v3.364c0,6.93,3.801,11.549,11.767,13.567v3.221 c0,0,0.991,0.496,3.359,0.67v3.426c-8.417,0.34-13.443,1.678-13.443,3.279v1.271c0,1.854,6.77,3.361,15.126,3.361 c8.353,0,15.125-1.507,15.125-3.361v-1.271c0-1.602-5.03-2.939-13.444-3.279v-3.426c2.378-0.174,3.361-0.67,3.361-0.67v-3.253 c7.941-2.076,11.764-6.856,11.764-13.535v-3.364h1.753c0,0,0.769-0.437,0.769-1.421C63.11,53.776,62.342,53.146,62.342,53.146z M43.783,66.979c5.574,0,10.086-2.971,10.086-6.639V33.277c0-3.666-4.512-6.638-10.086-6.638c-5.568,0-10.082,2.972-10.082,6.638 V60.34C33.701,64.008,38.214,66.979,43.783,66.979z\"/> <path fill=\"#FFFFFF\" d=\"M48.833,7.787l-0.777,2.984c4.878,1.922,9.418,4.899,13.161,8.641c3.741,3.741,6.716,8.282,8.639,13.159 l2.983-0.776c-2.146-5.354-5.451-10.341-9.558-14.449C59.166,13.231,54.188,9.936,48.833,7.787z\"/> <path fill=\"#FFFFFF\" d=\"M49.576,19.615c2.586,1.112,5.169,2.543,7.17,4.548c2.007,2.007,3.469,4.615,4.578,7.201l2.571-1.243 c-1.295-3.071-2.825-5.779-5.174-8.126c-2.299-2.304-5.084-4.056-8.123-5.354L49.576,19.615z\"/><path fill=\"#FFFFFF\" d=\"M48.833,7.787l-0.777,2.984c4.878,1.922,9.418,4.899,13.161,8.641c3.741,3.741,6.716,8.282,8.639,13.159 l2.983-0.776c-2.146-5.354-5.451-10.341-9.558-14.449C59.166,13.231,54.188,9.936,48.833,7.787z\"/><path fill=\"#FFFFFF\" d=\"M49.576,19.615c2.586,1.112,5.169,2.543,7.17,4.548c2.007,2.007,3.469,4.615,4.578,7.201l2.571-1.243 c-1.295-3.071-2.825-5.779-5.174-8.126c-2.299-2.304-5.084-4.056-8.123-5.354L49.576,19.615z\"/></svg>",
                -1, Color.parseColor("#99CC00"));
        Picture picture = svg.getPicture();

        // RGB_565 keeps no alpha, so every pixel read back by getPixels is opaque.
        Bitmap bmpImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpImage);
        canvas.drawColor(Color.parseColor("#282828"));
        // With the sizes above, x = 160 - 25 = 135 and y = 120 - 25 = 95, giving a destination
        // rectangle from (135,95) to (185,165).
        int x = (w/2) - (picW/2);
        int y = (h/2) - (picW/2);
        Rect newRect = new Rect(x,y,x+picW,y+picH);
        canvas.drawPicture(picture, newRect);

        return getYV12(w, h, bmpImage);
    }

    private byte[] getYV12(int inputWidth, int inputHeight, Bitmap scaled)
    {
        int[] argb = new int[inputWidth * inputHeight];

        // A stride of inputWidth packs rows end to end, so pixel (i, j) sits at argb[j *
        // inputWidth + i].
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        // Room for one luma byte per pixel plus two chroma planes of a quarter each.
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYV12(yuv, argb, inputWidth, inputHeight);

        // The bitmap is recycled here, so a caller must not use it after this returns.
        scaled.recycle();
        return yuv;
    }

    /**
     * Writes planar data in place: Y for every pixel at 0..frameSize-1, then a V plane, then a U
     * plane, each one quarter of frameSize.
     */
    private void encodeYV12(byte[] yuv420sp, int[] argb, int width, int height)
    {
        final int frameSize = width * height;

        int yIndex = 0;
        int vIndex = frameSize;
        // For 320x240, frameSize is 76800, V starts at 76800, and U starts at 76800 + 19200 =
        // 96000.
        int uIndex = frameSize + (frameSize / 4);

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++)
        {
            for (int i = 0; i < width; i++)
            {
                // The alpha byte is masked off; only the red, green and blue channels feed the
                // conversion.
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                // A white pixel (255,255,255) gives Y = (56228 >> 8) + 16 = 235, while U and V
                // both reduce to (128 >> 8) + 128 = 128.
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // YV12 has a full Y plane followed by a V plane and a U plane, each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv420sp[yIndex++] = (byte)((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // index parity matches column parity only while the width is even, as 320 is. Each
                // even row then writes width/2 chroma samples per plane, so 120 rows times 160
                // fill exactly 19200.
                if (j % 2 == 0 && index % 2 == 0)
                {
                    yuv420sp[vIndex++] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uIndex++] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                // index runs across all rows without resetting, so it equals j * width + i and
                // stays in step with the stride used by getPixels.
                index++;
            }
        }
    }
}
