package com.welvavex.outdoors.geographiclibandroid;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform hook holding one static instance. Callers reach platform file and asset access only
 * through getInstance, so setInstance must run first.
 */
public abstract class GeographicPlatformUtil {

	/**
	 * Null until setInstance is called. Access is not synchronized, so set it during startup
	 * before any thread reads it.
	 */
	private static GeographicPlatformUtil instance;

	/**
	 * Sets the instance of this abstract class to a platform specific
	 * implementation.
	 * 
	 * @param instance
	 *            the platform specific implementation of this abstract class
	 */
	public static void setInstance(GeographicPlatformUtil instance) {
		GeographicPlatformUtil.instance = instance;
	}

	/**
	 * Returns the instance of this abstract class. The instance returned should
	 * have been set via the setInstance method
	 * 
	 * @return the instance of the geographiclib platform util
	 */
	public static GeographicPlatformUtil getInstance() {
		// Returns null if setInstance has not run yet. Each call to setInstance replaces the
		// previous instance.
		return instance;
	}

	/**
	 * Gets an InputStream for a resource with a given file name. The context of
	 * the resource file depends on the platform implmentation.
	 * 
	 * @param filename
	 *            the file name of the resource to get
	 * @return the inputstream which has the resource file data.
	 */
	public abstract InputStream getFileOrResourceAsStream(String filename) throws IOException;

	/**
	 * Gets the dir of the application files.
	 * 
	 * @return the file path of the application files directory.
	 */
	public abstract File getApplicationFilesDir();

	/**
	 * Gets an AssetManager for a given platform. The context of
	 * the Asset Manager depends on the platform implmentation.
	 * 
	 * @return the asset manager for the application
	 */
	public abstract AssetManager getApplicationAssets();

}
