package com.opentok.media;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for searching out a working configuration for the current hardware
 * and platform.
 */
public class AndroidPipelineConfigurator {
	
	private static Logger logger = LoggerFactory.getLogger("opentok-android-config"); 
	
	public static class Config {
		public int cameraFormat;
		public int encoderColorFormat;
		public String encoderName;
		public PixelTranslators.PixelTranslator pixelTranslator;
	}

	/**
	 * Returns a camera format and video encoder format pair that will work together.
	 *
	 * @param camera The camera you wish to use for video capture
	 * @return A configuration, or null if no workable pair was found
	 */
	public static Config detectWorkableConfiguration(Camera camera) {
		List<Config> encoders = detectWorkableEncoders();
		Camera.Parameters cameraParams = camera.getParameters();

		List<Integer> supportedPreviewFormats = new LinkedList<Integer>(cameraParams.getSupportedPreviewFormats());
		supportedPreviewFormats = applyCameraPreviewImageFormatBlacklist(supportedPreviewFormats);
		for (Config encoder : encoders) {
			for (Integer cameraOutputPixelFormat : supportedPreviewFormats) {
				PixelTranslators.PixelTranslator translator = PixelTranslators.getPixelTranslator(cameraOutputPixelFormat, encoder.encoderColorFormat);
				if (null != translator) {
					Config result = new Config();
					result.cameraFormat = cameraOutputPixelFormat;
					result.encoderColorFormat = encoder.encoderColorFormat;
					result.encoderName = encoder.encoderName;
					result.pixelTranslator = translator;
					return result;
				}
			}
		}
		return null;
	}

	private static List<Config> detectWorkableEncoders() {
		LinkedList<Config> results = new LinkedList<Config>();

		int numCodecs = MediaCodecList.getCodecCount();
		for (int i=0; i<numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) {
				continue;
			}

			for (String type : info.getSupportedTypes()) {
				if (!type.equals("video/avc")) {
					continue;
				}

				MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);

				logger.debug("found avc encoder " + info.getName());

				int [] colourFormats = capabilities.colorFormats;

				if (arrayContains(colourFormats, 21)) {
					Config config = new Config();
					config.encoderName = info.getName();
					config.encoderColorFormat = 21;
					results.add(config);
				}

				if (arrayContains(colourFormats, 19)) {
					Config config = new Config();
					config.encoderName = info.getName();
					config.encoderColorFormat = 19;
					results.add(config);
				}

				if (arrayContains(colourFormats, 2130706688)) {
					Config config = new Config();
					config.encoderName = info.getName();
					config.encoderColorFormat = 21;
					results.add(config);
				}
			}

		}

		applyConfigBlacklist(results);
		return results;
	}

	private static List<Integer> applyCameraPreviewImageFormatBlacklist(List<Integer> supportedImageFormats) {
		Iterator<Integer> iterator = supportedImageFormats.iterator();
		while (iterator.hasNext()) {
			Integer imageFormat = iterator.next();

			if ("samsung".equals(Build.MANUFACTURER) &&
					"GT-I9300".equals(Build.MODEL) &&
					imageFormat.equals(ImageFormat.NV21)) {
				iterator.remove();
			}
		}
		return supportedImageFormats;
	}

	private static List<Config> applyConfigBlacklist(List<Config> results) {
		Iterator<Config> iterator = results.iterator();

		while (iterator.hasNext()) {
			Config config = iterator.next();

			if ("OMX.SEC.avc.enc".equals(config.encoderName)) {
				if (19 == config.encoderColorFormat) {
					logger.debug(String.format("blacklisting encoder %s for pixel format %d", config.encoderName, config.encoderColorFormat));
					iterator.remove();
				}
			}
		}
		return results;
	}

	private static boolean arrayContains(int[] array, int value) {
		for (int i : array) {
			if (i == value)
				return true;
		}
		return false;
	}
}
