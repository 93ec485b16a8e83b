package com.opentok.media;

import java.nio.ByteBuffer;

public class PixelTranslators {

	public static interface PixelTranslator {
		void copyToByteBuffer(ByteBuffer buffer, byte[] bytes);
	}

	private static class YV21ToYUV420PlanarTranslator implements PixelTranslator {
		@Override
		public void copyToByteBuffer(ByteBuffer buffer, byte[] bytes) {
			buffer.put(bytes, 0, bytes.length);
		}
	}

	private static class YV12ToYUV420PlanarTranslator implements PixelTranslator {
		@Override
		public void copyToByteBuffer(ByteBuffer buffer, byte[] bytes) {
			int lengthOfYPlane = bytes.length * 2 / 3;
			int lengthOfVuPlanes = lengthOfYPlane / 2;
			int vStart = lengthOfYPlane + (lengthOfVuPlanes/2);
			int uStart = lengthOfYPlane;

			buffer.put(bytes, 0, lengthOfYPlane);
			buffer.put(bytes, vStart, lengthOfVuPlanes/2);
			buffer.put(bytes, uStart, lengthOfVuPlanes/2);
		}
	}

	private static class YV12ToTI420PackedSemiPlanarTranslator implements PixelTranslator {

		byte[] chromaBuffer;

		@Override
		public void copyToByteBuffer(ByteBuffer buffer, byte[] bytes) {
			int lengthOfYPlane = bytes.length * 2 / 3;
			buffer.put(bytes, 0, lengthOfYPlane);

			if (null == chromaBuffer) {
				chromaBuffer = new byte[buffer.remaining()];
				for (int i = 0; i < chromaBuffer.length * 2 / 3; i++) {
					chromaBuffer[i] = (byte) 127;
				}
			}

			int i = 0;
			int count = 0;
			int currentIndex = lengthOfYPlane;

			// swap each byte pair of the chroma data
			for (i = 0; i < chromaBuffer.length; i += 2) {
				chromaBuffer[count++] = bytes[currentIndex+i + 1 ];
				chromaBuffer[count++] = bytes[currentIndex+i + 0 ];
			}

			buffer.put(chromaBuffer);
		}
	}

	private static class NV21ToYUV420SemiPlanarTranslator implements PixelTranslator {

		byte[] chromaBuffer = null;

		@Override
		public void copyToByteBuffer(ByteBuffer buffer, byte[] bytes) {
			int lengthOfYPlane = bytes.length * 2 /3;

			buffer.put(bytes, 0, lengthOfYPlane);

			if (null == chromaBuffer || chromaBuffer.length != bytes.length - lengthOfYPlane) {
				chromaBuffer = new byte[bytes.length - lengthOfYPlane];
			}

			for (int i=0; i<chromaBuffer.length; i+=2) {
				chromaBuffer[i] = bytes[lengthOfYPlane + i + 1];
				chromaBuffer[i+1] = bytes[lengthOfYPlane + i];
			}

			buffer.put(chromaBuffer);
		}
	}

	private static class NV12ToYUV420SemiPlanarTranslator implements PixelTranslator {
		@Override
		public void copyToByteBuffer(ByteBuffer buffer, byte[] bytes) {
			buffer.put(bytes, 0, bytes.length);
		}
	}

	public static PixelTranslator getPixelTranslator(int cameraFormat, int codecFormat) {
		if (2130706688 == codecFormat) {  // TI YUV420 packed semi-planar
			if (842094169 == cameraFormat) { //YV12 
				return new YV12ToTI420PackedSemiPlanarTranslator();
			} else if (17 == cameraFormat) { //NV21 
				return new NV21ToYUV420SemiPlanarTranslator();
			}
		} else if (19 == codecFormat) { //YUV420 planar
			if (YV21 == cameraFormat) { //YV21 
				return new YV21ToYUV420PlanarTranslator();
			} else if (842094169 == cameraFormat) { //YV12 
				return new YV12ToYUV420PlanarTranslator();
			}
		} else if (21 == codecFormat) { //YUV420 semi-planar
			if (17 == cameraFormat) { //NV21
				return new NV21ToYUV420SemiPlanarTranslator();
			} else if (16 == cameraFormat) { //NV12
				return new NV12ToYUV420SemiPlanarTranslator();
			}
		}
		return null;
	}

	public final static int YV21 = 165703884;
}
