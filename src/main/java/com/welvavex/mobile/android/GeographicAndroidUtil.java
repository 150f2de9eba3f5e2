/*
 * Supplies the geographic library with the app's AssetManager, a stream opener for bundled assets
 * and the app's private files directory.
 */
package com.welvavex.mobile.android;

import android.content.res.AssetManager;

import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android implementation of GeographicPlatformUtil; each method reaches the app through
 * WelvavexBaseApplication.getInstance(), which must already be set.
 */
public class GeographicAndroidUtil extends GeographicPlatformUtil {
	@Override
	public AssetManager getApplicationAssets() {
		return WelvavexBaseApplication.getInstance().getApplicationContext().getAssets();
	}

	@Override
	public InputStream getFileOrResourceAsStream(String name) throws IOException {
		// Names are paths relative to the assets folder, and a missing asset throws IOException
		// rather than returning null.
		return WelvavexBaseApplication.getInstance().getAssets().open(name);
	}

	@Override
	public File getApplicationFilesDir() {
		return WelvavexBaseApplication.getInstance().getApplicationContext().getFilesDir();
	}
}
