package com.opentok.media.avc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.SurfaceView;

import com.opentok.media.Codec;
import com.opentok.media.h264dec.H264Decoder;
import com.opentok.runtime.Workers;
import com.opentok.sdp.Attribute;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcDecoder implements Codec<Void, Void, AvcDecoder.DecoderInput, Void> {

    public static class DecoderInput {
        public byte[] data;
        public int offset;
        public int length;
    }

    private static Logger logger = LoggerFactory.getLogger("opentok-avc-codec");

    private H264Decoder avcDecoder;
    private Bitmap drawingBitmap;
    private SurfaceView drawTarget;

    public AvcDecoder() {
        avcDecoder = new H264Decoder();
    }

    public String getMediaType() {
        return "video";
    }

    public void setMediaDescription(MediaDescription mediaDescription) {
        Attribute fmtpAttribute = mediaDescription.getAttribute("fmtp");
        String[] avcParameters = fmtpAttribute.getValue().split(";");

        String sps = null;
        String pps = null;

        for (String parameter : avcParameters) {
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

        byte[] spsBytes = Base64.decode(sps.getBytes(), Base64.DEFAULT);
        byte[] ppsBytes = Base64.decode(pps.getBytes(), Base64.DEFAULT);

        logger.trace("sps.length=" + spsBytes.length);
        logger.trace("pps.length=" + ppsBytes.length);

        avcDecoder.setSpsPps(spsBytes, ppsBytes);
    }

    public MediaDescription getMediaDescription() {
        return null;
    }

    private Rect destinationRect = new Rect();
    private Rect srcRect;
    private Paint defaultPaint = new Paint();

    private void drawPixels(byte[] pixels) {
        if (drawTarget == null) {
            return;
        }

        if (drawingBitmap == null ||
            drawingBitmap.getByteCount() != pixels.length) {

            int frameWidth = avcDecoder.getNextFrameWidth();
            int frameHeight = avcDecoder.getNextFrameHeight();

            drawingBitmap = Bitmap.createBitmap(frameWidth,
                                                frameHeight,
                                                Bitmap.Config.ARGB_8888);
            srcRect = new Rect(0, 0, frameWidth, frameHeight);
        }

        drawingBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));

        Canvas canvas = drawTarget.getHolder().lockCanvas();
        if (canvas != null) {
            drawTarget.getDrawingRect(destinationRect);
            canvas.drawBitmap(drawingBitmap,
                              srcRect,
                              destinationRect,
                              defaultPaint);

            drawTarget.getHolder().unlockCanvasAndPost(canvas);
        }

    }
    public void setTargetSurface(SurfaceView targetSurface) {
        drawTarget = targetSurface;
    }

    public Class<Void> getInputEncodingFormat() {
        return null;
    }

    public Class<Void> getOutputEncodingFormat() {
        return null;
    }

    public Class<DecoderInput> getInputDecodingFormat() {
        return null;
    }

    public Class<Void> getOutputDecodingFormat() {
        return null;
    }

    public boolean canEncode() {
        return false;
    }

    public boolean canDecode() {
        return false;
    }

    public void offerEncoder(Void packet) { }
    public Void pollEncoder() {
        return null;
    }
    public void recycleEncoderOutput(Void packet) { }
    public void offerDecoder(DecoderInput packet) {
        boolean done = avcDecoder.decodeFrame(packet.data,
                                              packet.offset,
                                              packet.length);

        if (done) {
            byte[] pixels = avcDecoder.getNextFrame();
            if (pixels != null) {
                drawPixels(pixels);
            }
        }
    }
    public Void pollDecoder() {
        return null;
    }
    public void recycleDecoderOutput(Void packet) { }

    public void close() throws IOException {
        avcDecoder.close();
        // Clear the draw target
        Workers.getScheduledExecutorService().submit(new Runnable() {
            public void run() {
                try {
                    Canvas canvas = drawTarget.getHolder().lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(0xff000000);
                        drawTarget.getHolder().unlockCanvasAndPost(canvas);
                    }
                } catch (Exception ignore) { }
            }
        });
    }
}
