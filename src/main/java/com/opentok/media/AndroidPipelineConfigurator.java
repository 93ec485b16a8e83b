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
 * Finds a working camera-to-encoder color space configuration.
 * 
 * Every supported camera preview format is paired with every color format of every available
 * AVC encoder, together with the PixelTranslator that moves pixels (via copyToByteBuffer())
 * from the camera color space into the encoder color space.
 * 
 * Combinations known to fail on particular devices are removed from the list, and the first
 * remaining complete configuration is used.
 */
public class AndroidPipelineConfigurator {
	private static Logger logger = LoggerFactory.getLogger("opentok-android-config");
	
	/**
	 * A full pipeline has an android camera color space, an encoder color space and an approriate
	 * PixelTranslator. If we know these three things for a given platform/os, then we have the
	 * full pipeline configuration for that platform.
	 */
	public static class Config{
		public int cameraFormat;
		public int encoderColorFormat;
		public String encoderName;
		public PixelTranslators.PixelTranslator pixelTranslator;
		
		public String toString() {
			return String.format(
					"cameraFormat:%d encoderFormat:%d encoderName:%s pixelTranslator:%s",
					cameraFormat,
					encoderColorFormat,
					encoderName,
					null != pixelTranslator ? pixelTranslator.getClass().getName() : "null");
		}
		
		/**
		 * A config is usable only when both formats are positive and both the encoder name and the
		 * translator are set.
		 */
		public boolean isValid() {
			if(cameraFormat > 0
					&& encoderColorFormat > 0
					&& null != encoderName
					&& null != pixelTranslator)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Detect a workable color space configuration.
	 * 
	 * @return the first valid configuration left after blacklisting, or null if there is none.
	 */
	public static Config detectWorkableConfiguration(Camera camera) {
		// The list order is encoder order, then camera format order. The first valid config left
		// after blacklisting wins.
		List<Config> allConfigs = getAllConfigs(camera);
		allConfigs = applyConfigBlacklist(allConfigs);
		
		for(Config config : allConfigs) {
			if(config.isValid()) {
				logger.debug("selecting configuration " + config.toString());
				return config;
			}
		}
		
		logger.warn("Cannot resolve configuration");
		return null;
	}
	
	public static List<Config> getAllConfigs(Camera camera) {
		List<Config> encoderConfigs = detectEncoders();
		
		Camera.Parameters params = camera.getParameters();
		List<Integer> previewFormats = new LinkedList<Integer>(params.getSupportedPreviewFormats());
		{
			StringBuffer previewFormatsString = new StringBuffer("supported camera formats: ");
			for(Integer previewFormat : previewFormats) {
				previewFormatsString.append(String.format("%d, ", previewFormat));
			}
			logger.debug(previewFormatsString.toString());
		}


		LinkedList<Config> allConfigs = new LinkedList<Config>();
		// Do a Cartesian product of encoder config by camera format
		for(Config encoderConfig : encoderConfigs) {
			for(Integer previewFormat : previewFormats) {
				Config config = new Config();
				config.cameraFormat = previewFormat;
				config.encoderColorFormat = encoderConfig.encoderColorFormat;
				config.encoderName = encoderConfig.encoderName;
				// A pair with no translator leaves this null, so that config fails isValid and is
				// skipped.
				config.pixelTranslator = PixelTranslators.getPixelTranslator(
						config.cameraFormat,
						config.encoderColorFormat
				);
				allConfigs.add(config);
			}
		}
		
		return allConfigs;
	}
	
	public static void printAllConfigurations(Camera camera) {
		List<Config> allConfigs = getAllConfigs(camera);
		logger.debug("dumping all configs");
		for(Config config : allConfigs) {
			logger.debug(config.toString());
		}
	}

	
	/**
	 * Yields one partial Config per color format of each AVC encoder. With cameraFormat 0 and no
	 * translator, these are never valid on their own.
	 */
	private static List<Config> detectEncoders() {
		LinkedList<Config> configs = new LinkedList<Config>();

		for(int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if(info.isEncoder()) {
				for(String type : info.getSupportedTypes()) {
					// We only care about H264 encoders
					if(type.equals("video/avc")) {
						MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
						StringBuffer formatString = new StringBuffer();
						for(Integer format : capabilities.colorFormats) {
							formatString.append(String.format("%d, ", format));
							Config config = new Config();
							config.encoderName = info.getName();
							config.encoderColorFormat = format;
							configs.add(config);
						}
						logger.debug(String.format(
									"found avc encoder %s supported color formats: %s",
									info.getName(),
									formatString));
					}
				}
			}
		}
		return configs;
	}
	
	/**
	 * Removes entries in place through the iterator and returns the same list. Device rules match
	 * Build.MANUFACTURER and Build.MODEL exactly.
	 */
	private static List<Config> applyConfigBlacklist(List<Config> configs) {
		Iterator<Config> iterator = configs.iterator();
		while(iterator.hasNext()) {
			Config config = iterator.next();
			// Null-safe, so a config without a translator is compared as null.
			Class<?> pixelTranslatorClass =
					null != config.pixelTranslator ? config.pixelTranslator.getClass() : null;
			// This rule applies on every device that has this encoder.
			if("OMX.SEC.avc.enc".equals(config.encoderName)
					&& MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == config.encoderColorFormat) 
			{
				logger.debug(String.format(
						"blacklisting encoder %s for pixel format %d",
						config.encoderName,
						config.encoderColorFormat));
				iterator.remove();
			} else if("samsung".equals(android.os.Build.MANUFACTURER)
					&& "GT-I9300".equals(android.os.Build.MODEL)
					&& ImageFormat.NV21 == config.cameraFormat)
			{
				logger.debug("removing camera format NV21 for samsung gt-i9300");
				iterator.remove();
			} else if("samsung".equals(android.os.Build.MANUFACTURER)
					&& "GT-I9300".equals(android.os.Build.MODEL)
					&& PixelTranslators.AnyYUVToGreyscaleTranslator.class.equals(pixelTranslatorClass))
			{
				logger.debug("removing greyscale for samsung gt-i9300");
				iterator.remove();
			} else if("LGE".equals(android.os.Build.MANUFACTURER)
					&& "Nexus 4".equals(android.os.Build.MODEL)
					&& ImageFormat.NV21 == config.cameraFormat)
			{
				logger.debug("removing camera format NV21 for LGE Nexus 4");
				iterator.remove();
			}
		}
		
		return configs;
	}
}
