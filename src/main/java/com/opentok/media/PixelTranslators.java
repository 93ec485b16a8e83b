package com.opentok.media;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

public class PixelTranslators {
	public final static int YV21	= 165703884;
	
	/**
	 * Maps a camera input format and an encoder colour format to a translator. Unsupported pairs
	 * return null, so callers must check.
	 */
	public static PixelTranslator getPixelTranslator(int inputFormat, int outputFormat) {
		if(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == outputFormat
				&& ImageFormat.YV12 == inputFormat) {
			return new YV12ToTI420PackedSemiPlanarTranslator();
		} else if(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == outputFormat
				&& ImageFormat.NV21 == inputFormat) {
			return new NV21ToYUV420SemiPlanarTranslator();
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == outputFormat
				&& YV21 == inputFormat) {
			return new YV21ToYUV420PlanarTranslator();
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == outputFormat
				&& ImageFormat.YV12 == inputFormat) {
			return new YV12ToYUV420PlanarTranslator();
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == outputFormat
				&& ImageFormat.NV21 == inputFormat) {
			return new NV21ToYUV420SemiPlanarTranslator();
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == outputFormat
				&& ImageFormat.NV16 == inputFormat) {
			return null; // NV16 is 4:2:2: its frames do not fit the encoder's 4:2:0 buffers
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == outputFormat
				&& ImageFormat.YV12 == inputFormat) {
			// YV12 into semi-planar keeps the luma but replaces the colour with a constant, giving
			// a grey picture.
			return new AnyYUVToGreyscaleTranslator();
		} else {
			return null;
		}
	}

	public static interface PixelTranslator{
		/**
		 * Copy the pixels from a chunk of bytes to a ByteBuffer in the
		 * color space expected by the encoder.
		 */
		public void copyToByteBuffer(ByteBuffer dst, byte[] src);
	}

	/**
	 * Copies the luma plane, then fills the rest of dst with 127, the neutral chroma value. The
	 * grey array is sized from dst.remaining() before anything is written.
	 */
	public static class AnyYUVToGreyscaleTranslator implements PixelTranslator {
		byte[] bufferOfGrey;
		byte[] chromaPlane;
		int chromaLength;
		
		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			// For 4:2:0 frames (1.5 bytes per pixel), two thirds of the length is the luma plane.
			// For example, 320x240 gives 115200 bytes, of which 76800 are luma.
			int chromaIndex = src.length*2/3;
			if(null == bufferOfGrey || bufferOfGrey.length != (dst.remaining() - chromaIndex)) {
				bufferOfGrey = new byte[dst.remaining() - chromaIndex];
				for(int i=0; i<bufferOfGrey.length; i++) {
					bufferOfGrey[i] = (byte)127;
				}
			}
			if(null == chromaPlane) {
				chromaLength = dst.remaining() - chromaIndex;
				chromaPlane = new byte[chromaLength];
				ByteBuffer chromaBuffer = ByteBuffer.wrap(chromaPlane);

				int chromaFrameWidth = 166;

				byte blue = (byte)0xff;
				byte green = 0;
				// Start at full saturation on the blue/green border and then gradually
				// shift toward the center of the range a few lines down the screen.
				while(chromaBuffer.remaining() > 0) {
					for(int i = 0; i < chromaFrameWidth; ++i) {
						if(chromaBuffer.remaining() > 0) {
							chromaBuffer.put(blue);
						}
						if(chromaBuffer.remaining() > 0) {
							chromaBuffer.put(green);
						}
					}
					
					blue -= 2;
					green += 2;
				}
			}

			dst.put(src, 0, chromaIndex);
			dst.put(bufferOfGrey);
		}
	}
	
	private static class YV21ToYUV420PlanarTranslator implements PixelTranslator{
		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			dst.put(src, 0, src.length);
		}
	}
	
	private static class YV12ToYUV420PlanarTranslator implements PixelTranslator{
		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			// YV12 stores V before U, while planar 4:2:0 wants U first. For 320x240: pixels =
			// 76800, U starts at 96000 and V at 76800, each 19200 bytes long.
			int pixels = src.length*2/3;
			dst.put(src, 0, pixels);
			dst.put(src, pixels + (pixels/4), pixels/4);
			dst.put(src, pixels, pixels/4);
		}
	}

	private static class NV12ToYUV420SemiPlanarTranslator implements PixelTranslator {
		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			dst.put(src, 0, src.length);
		}
	}
	
	/**
	 * Takes an image in NV21 colorspace obtained from an Android camera device and stuffs it in the
	 * buffer.
	 * 
	 * The NV21 format is defined in Android's ImageFormat.java. The bytes are laid out as follows
	 * 
	 * height rows of luma (Y) bytes, one byte per pixel
	 * 2x1x(1/2 height) rows of chroma (Cr/Cb) bytes, 1 byte for Cb per 2x2 matrix of pixels, 
	 * 1 byte for Cr per 2x2 matrix of pixels
	 * 
	 * Each chroma byte (signed) indicates whether the image is red or blue, 
	 * and if so how much. Each luma byte indicates how bright the pixel is. 
	 * The width and height must both be even.
	 * 
	 * Note: the Cr/Cb rows are scan order. The first byte is Cr, the second Cb.
	 * 
	 * The OMX_COLOR_FormatYUV420SemiPlanar is similarly defined:
	 * 
	 * height rows of luma (Y) bytes, one byte per pixel
	 * 2x1x(1/2 height) rows of chroma (Cb/Cr) bytes, 1x1 bytes for Cb per pixel
	 * 1x1 bytes for Cr per pixel
	 * 
	 * Note the two rows are Cb/Cr, the order swapped from NV21
	 * 
	 **/
	private static class NV21ToYUV420SemiPlanarTranslator implements PixelTranslator {
		byte[] chromaBuffer = null;

		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			// NV21 chroma is interleaved V,U pairs; swapping each pair gives the U,V order. This
			// needs an even chroma length.
			int pixels = src.length * 2/3;
			dst.put(src, 0, pixels);		// Basically, the entire luma plane gets copied.
			
			// The scratch array is reallocated only when the frame size changes.
			if(null == chromaBuffer || chromaBuffer.length != src.length - pixels) {
				chromaBuffer = new byte[src.length - pixels];
			}
			
			// Brute force swapping
			for(int i=0; i < chromaBuffer.length; i+=2) {
				chromaBuffer[i + 0] = src[pixels + i + 1];
				chromaBuffer[i + 1] = src[pixels + i];
			}
			dst.put(chromaBuffer);
		}
	}
	
	/**
	 * Feeds YV12 camera data to a TI encoder using the packed semi-planar layout.
	 * 
	 * {@link ImageFormat.YV12} has the following format. Here, height will be the height of the 
	 * image and width will be the width of the image:
	 * 
     * width x  height rows of luma (Y), one byte per 1 pixel
     * 1/2 width rows of chroma (V), one byte per 2x2 pixels
     * 1/2 width rows of chroma (U), one byte per 2x2 pixels
	 * 
	 * The luma plane is copied as is; the U and V planes are interleaved, U first.
	 */
	private static class YV12ToTI420PackedSemiPlanarTranslator implements PixelTranslator{
		byte[] chromaBuffer;
		@Override
		public void copyToByteBuffer(ByteBuffer dst, byte[] src) {
			int pixels = src.length * 2/3;
			
			// Basically, the entire luma plane gets copied.
			dst.put(src, 0, pixels);

			if(null == chromaBuffer) {
				chromaBuffer = new byte[src.length - pixels];
				// Initialize the buffer to grey
				for(int i=0; i < chromaBuffer.length * 2/3; ++i) {
					chromaBuffer[i] = (byte) 127;
				}
			}
			
			// Brute force interleaving.
			for(int i=0; i < chromaBuffer.length; i+=2) {
				chromaBuffer[i + 0] = src[pixels + pixels/4 + i/2];
				chromaBuffer[i + 1] = src[pixels + i/2];
			}
			dst.put(chromaBuffer);
		}
	}
}
