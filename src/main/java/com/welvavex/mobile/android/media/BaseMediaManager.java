package com.welvavex.mobile.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.File;

/**
 * Media file helpers: finding a media file, its input Uri, decoding within a pixel budget and
 * turning a photo upright by its EXIF orientation.
 */
public class BaseMediaManager {

	/**
	 * The file of a media path, which is a file Uri (as a taken photo keeps it), a full path or a
	 * name in the app's private files; null if there is no such file.
	 */
	public static File getMediaFile(Context context, String path, String mediaType) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("file:")) {
			path = Uri.parse(path).getPath();
		}
		File file = path.indexOf(File.separatorChar) >= 0 ? new File(path) : context.getFileStreamPath(path);
		return file.exists() ? file : null;
	}

	public static Uri getMediaInputUri(Context context, Media media) {
		return getMediaInputUri(context, media.getFilename(), media.getType());
	}

	/**
	 * A content path is taken as it is; a file path gives its file Uri; null when there is no such
	 * file.
	 */
	public static Uri getMediaInputUri(Context context, String path, String mediaType) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("content:")) {
			return Uri.parse(path);
		}
		File file = getMediaFile(context, path, mediaType);
		return file != null ? Uri.fromFile(file) : null;
	}

	/**
	 * Decodes the image, sampled down by powers of two until it has at most maxNumOfPixels pixels.
	 */
	public static Bitmap makeBitmap(File file, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxNumOfPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Rotates the bitmap as the EXIF orientation of the file at path says; the bitmap as it is when
	 * there is none.
	 */
	public static Bitmap correctBitmapOrientation(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return bitmap;
		}
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			} else {
				return bitmap;
			}
		} catch (Exception e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
