/*
 * Draws a caller-supplied ARGB_8888 pixel buffer onto an Android surface, scaled to fit with black
 * bars to keep the aspect ratio. A cached bitmap is reused across frames and rebuilt only when the
 * frame size changes. close() paints the surface black from a shared worker executor.
 */
package com.opentok.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import com.opentok.runtime.Workers;

import java.nio.ByteBuffer;

public class AndroidSurfaceRenderer {
	private SurfaceHolder surfaceHolder;
	private Bitmap drawingBitmap;
	private Rect destinationRect = new Rect();
	private Rect srcRect;
	private Paint defaultPaint = new Paint();
	
	public AndroidSurfaceRenderer(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}
	
	/**
	 * Bitmap.getByteCount only exists from HONEYCOMB_MR1 on, so older levels multiply row stride
	 * by height.
	 */
	public static long getSizeInBytes(Bitmap bitmap) { 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { 
			return bitmap.getByteCount(); 
		} 
		return bitmap.getRowBytes() * bitmap.getHeight(); 
	}
	
	/**
	 * Draws ARGB pixels onto the surface, scaled to fit while keeping the aspect ratio.
	 */
	public void drawPixels(byte[] pixelBuffer, int width, int height) {
		if (surfaceHolder == null) {
			return;
		}
		// The bitmap is rebuilt when the buffer length or width differs from it. srcRect is set
		// only here, so it always matches the bitmap's dimensions.
		if (drawingBitmap == null || getSizeInBytes(drawingBitmap) != pixelBuffer.length
				|| drawingBitmap.getWidth() != width) {
			drawingBitmap = Bitmap.createBitmap(
					width, height, Bitmap.Config.ARGB_8888);
			srcRect = new Rect(0, 0, width, height);
		}
		drawingBitmap.copyPixelsFromBuffer(
				ByteBuffer.wrap(pixelBuffer));
		
		Canvas canvas = surfaceHolder.lockCanvas();
		if(null != canvas) {
			destinationRect = surfaceHolder.getSurfaceFrame();
			Rect destScaled = new Rect(destinationRect);
			
			int destWidth = destinationRect.width();
			int destHeight = destinationRect.height();
			double srcAspectRatio = ((double)srcRect.width()) / srcRect.height();
			double dstAspectRatio = ((double) destWidth) / destHeight;
			int scaledHeight = 0;
			int scaledWidth = 0;
			int scaledLeft = 0;
			int scaledTop = 0;
			// Example: a 1280x720 surface (1.78) with a 640x480 source (1.33) takes this branch,
			// giving height 720, width 960 and left 160. Otherwise the width fills the surface and
			// the image is centred vertically.
			if (dstAspectRatio > srcAspectRatio) {
				scaledHeight = destHeight;
				scaledWidth = (int) ((destHeight * 1.0) * srcAspectRatio);
				scaledLeft = (destWidth - scaledWidth) / 2;
			} else {
				scaledHeight = (int) ((1.0 / srcAspectRatio) * destWidth);
				scaledWidth = destWidth;
				scaledTop = (destHeight - scaledHeight) / 2;
			}
			destScaled.set(scaledLeft, scaledTop, scaledWidth + scaledLeft, scaledTop + scaledHeight);

			// Clearing first makes the letterbox bars black rather than leftover content.
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(drawingBitmap, srcRect, destScaled, defaultPaint);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}
	
	public void close() {
		// close returns at once. The clear runs later on the executor, and any exception is only
		// printed.
		Workers.getScheduledExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				try {
					Canvas canvas = surfaceHolder.lockCanvas();
					if(null != canvas) {
						canvas.drawColor(Color.BLACK);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
