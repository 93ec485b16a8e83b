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
	
	
	public AndroidSurfaceRenderer(SurfaceHolder holder) {
		surfaceHolder = holder;
	}
	
	public static long getSizeInBytes(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= 12) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}
	
	public void drawPixels(byte[] rgba, int width, int height) {
		if (null == surfaceHolder) {
			return;
		}
		if (null == drawingBitmap || getSizeInBytes(drawingBitmap) != rgba.length) {
			drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			srcRect = new Rect(0, 0, width, height);
		}
		drawingBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
		Canvas canvas = surfaceHolder.lockCanvas();
		if (null != canvas) {
			destinationRect = surfaceHolder.getSurfaceFrame();
			canvas.drawBitmap(drawingBitmap, srcRect, destinationRect, defaultPaint);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
	}
	
	public void close() {
		Workers.getScheduledExecutorService().submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					Canvas canvas = surfaceHolder.lockCanvas();
					if (null != canvas) {
						canvas.drawColor(Color.BLACK);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
