package com.opentok.media.avc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.SurfaceView;

import com.opentok.media.Codec;
import com.opentok.media.h264dec.H264Decoder;
import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AvcDecoder An instance of Codec. AvcDecoder receives AVC NALU's, decodes
 *            them with H264Decoder and draws the frames onto a target surface.
 * 
 */
public class AvcDecoder implements Codec<Void, Void, AvcDecoder.DecoderInput, Void>{
    public static class DecoderInput {
        public byte[] data;
        public int offset;
        public int length;
    }

    private static Logger logger = LoggerFactory.getLogger ("opentok-avc-codec");
    private H264Decoder avcDecoder;

    public AvcDecoder () {
        super ();
        this.avcDecoder = new H264Decoder();
    }

    @Override
    public String getMediaType () {
        return "video";
    }

    @Override
    public void setMediaDescription (MediaDescription mediaDescription) {
        Attribute fmtpAttribute;
        fmtpAttribute = mediaDescription.getAttribute("fmtp");
        String []avcParameters = fmtpAttribute.getValue().split(";");
        String sps = null;
        String pps = null;
        for (String parameter: avcParameters) {
            if (parameter.startsWith("sprop-parameter-sets")) {
                String[] parameterSet = parameter.split("=", 2);
                if (parameterSet.length > 1) {
                    String[] spspps = parameterSet[1].split(",", 2);
                    if (spspps.length == 2) {
                        sps = spspps[0];
                        pps = spspps[1];
                    }
                }
            }
        }
        byte[] spsBytes = Base64.decode(sps.getBytes(), 0);
        byte[] ppsBytes = Base64.decode(pps.getBytes(), 0);
        logger.trace("sps.length="+spsBytes.length);
        logger.trace("pps.length="+ppsBytes.length);
        this.avcDecoder.setSpsPps(spsBytes,  ppsBytes);
    }

    @Override
    public MediaDescription getMediaDescription () {
        return null;
    }

    private Rect destinationRect = new Rect();
    private Rect srcRect;
    private Paint defaultPaint = new Paint ();
    private Bitmap drawingBitmap;
    private void drawPixels (byte[] pixelBuffer) {
        if (this.drawTarget == null) {
            return;
        }
        if (drawingBitmap == null || drawingBitmap.getByteCount() != pixelBuffer.length) {
            int width = this.avcDecoder.getNextFrameWidth();
            int height = this.avcDecoder.getNextFrameHeight();
            drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            srcRect = new Rect (0, 0, width, height);
        }
        drawingBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuffer));
        Canvas canvas = drawTarget.getHolder().lockCanvas();
        if (canvas != null) {
            drawTarget.getDrawingRect(destinationRect);
            canvas.drawBitmap(drawingBitmap, srcRect, destinationRect, defaultPaint);
            drawTarget.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private SurfaceView drawTarget;
    public void setTargetSurface (SurfaceView subscriberView) {
        this.drawTarget = subscriberView;
    }



    @Override
    public Class<Void> getInputEncodingFormat () {
        return null;
    }

    @Override
    public Class<Void> getOutputEncodingFormat () {
        return null;
    }

    @Override
    public Class<DecoderInput> getInputDecodingFormat () {
        return null;
    }

    @Override
    public Class<Void> getOutputDecodingFormat () {
        return null;
    }

    @Override
    public boolean canEncode () {
        return false;
    }

    @Override
    public boolean canDecode () {
        return false;
    }

    @Override
    public void offerEncoder (Void input) {

    }

    @Override
    public Void pollEncoder () {
        return null;
    }

    @Override
    public void recycleEncoderOutput (Void spentOutput) {

    }

    @Override
    public void offerDecoder (DecoderInput input) {
        boolean frame;
        frame = this.avcDecoder.decodeFrame(input.data, input.offset, input.length);
        if (frame) {
            byte[] bitmap = avcDecoder.getNextFrame();
            if (bitmap != null) {
                this.drawPixels(bitmap);
            }
        }
    }

    @Override
    public Void pollDecoder () {
        return null;
    }

    @Override
    public void recycleDecoderOutput (Void spentOutput) {

    }

}
