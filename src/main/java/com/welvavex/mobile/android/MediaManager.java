package com.welvavex.mobile.android;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welvavex.mobile.android.media.BaseMediaManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Static helpers for loading, saving, showing and capturing media files. The recorder workaround
 * state at the bottom is static and shared by every activity.
 */
public class MediaManager extends BaseMediaManager {

    private static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long VIDEO_MAX_SIZE_BYTES = 100 * 1024 * 1024;
    /**
     * Maps a size name to the dp value used as the maximum thumbnail size. The value is always the
     * second number in the name, e.g. "Size100x80" maps to 80.
     */
    private static Hashtable<String, Integer> imageSizes = new Hashtable<String, Integer>();

    static {
        imageSizes.put("Size32x32", 32);
        imageSizes.put("Size48x48", 48);
        imageSizes.put("Size69x54", 54);
        imageSizes.put("Size97x97", 97);
        imageSizes.put("Size100x80", 80);
        imageSizes.put("Size120x120", 120);
        imageSizes.put("Size265x180", 180);
        imageSizes.put("Size640x480", 480);
    }

    /**
     * Converts a size in dp into pxs based on actual device configuration and returns it.
     *
     * @param context
     * @param predefinedImageSize
     * @return
     */
    public static float getPredefinedImageSizeForDisplay(Context context, String predefinedImageSize) {
        // Find the real screen resolution and density in order to scale the bitmap appropriately
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // The key must be one of the eight names in imageSizes. An unknown key gives null, and
        // unboxing it throws NullPointerException.
        float size = (float)imageSizes.get(predefinedImageSize);
        // For example, "Size120x120" on a density 2.0 display gives 240 pixels.
        return size*metrics.density;
    }

    public static Bitmap getPhotoBitmap(Context context, Media media) {
        File f = null;
        Bitmap bitmapToReturn = null;
        if(media.getFilename() != null) {
            Uri fileUri = getMediaInputUri(context, media);
            if(fileUri  != null && "content".equals(fileUri.getScheme())) {
                // Android content
                try {
                    ContentResolver cr = context.getContentResolver();
                    bitmapToReturn = MediaStore.Images.Media.getBitmap(cr, fileUri);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // The filename may be a local name or a full name
                f = context.getFileStreamPath(media.getFilename());
                if(!f.exists()) {
                    f = new File(media.getFilename());
                }
                if(f.exists()) {
                    bitmapToReturn = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }
        }
        return bitmapToReturn;
    }

    /**
     * This method removes expensive reference to the original bitmap so not to bring the device out of
     * memory.
     *
     * @param context
     * @param media
     * @param maxSize, in pixels
     * @return
     */
    public static Bitmap getPhotoBitmap(Context context, Media media, int maxSize) {

        Bitmap bitmapToReturn = null;
        Bitmap originalBitmap = getPhotoBitmap(context, media);
        if (originalBitmap != null) {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            // Only the width is fitted to maxSize, and the height follows with the same scale. For
            // example, a 2000x1500 photo with maxSize 500 gives scale 0.25 and 500x375.
            float scale = ((float) maxSize) / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // "recreate" the new bitmap
            bitmapToReturn = Bitmap.createBitmap(originalBitmap, 0, 0, width,
                    height, matrix, true);
            // The full-size decode is recycled, so only the scaled copy may be used after this. At
            // scale 1 createBitmap hands back the decode itself, which is then kept.
            if (bitmapToReturn != originalBitmap) {
                originalBitmap.recycle();
            }
        }
        return bitmapToReturn;
    }

    public static Bitmap getThumbnailForDisplay(Context context, Media media, String predefinedImageSize) {
        // Converts the predefined size dp into pxs based on actual device configuration.
        float maxSize = getPredefinedImageSizeForDisplay(context, predefinedImageSize);
        return getThumbnail(context, media, maxSize);
    }

    /**
     * Returns a thumbnail of the media scaled so that its longest side is maxSize pixels.
     * 
     * @param context
     * @param media
     * @param maxSize, in pixels
     * @return
     */
    public static Bitmap getThumbnail(Context context, Media media, float maxSize) {
        Bitmap bitmapToReturn = null;
        Bitmap originalBitmap = null;
        int kind = 0;
        if(media != null) {
            if(Media.TYPE_VIDEO.equals(media.getType())) {
                // If the maxSize is small enough we can use the MICRO_KIND to reduce memory overhead
                if(maxSize < imageSizes.get("Size640x480")) {
                    kind = MediaStore.Video.Thumbnails.MICRO_KIND;
                } else {
                    kind = MediaStore.Video.Thumbnails.MINI_KIND;
                }
            } else if(Media.TYPE_PHOTO.equals(media.getType())) {
                // If the maxSize is small enough we can use the MICRO_KIND to reduce memory overhead
                if(maxSize < imageSizes.get("Size640x480")) {
                    kind = MediaStore.Images.Thumbnails.MICRO_KIND;
                } else {
                    kind = MediaStore.Images.Thumbnails.MINI_KIND;
                }
            }

            // kind is an int, so this calls the int overload rather than this float method again.
            // Changing kind to a float type would make the call recurse into this method.
            originalBitmap = getThumbnail(context, media, kind);

            if (originalBitmap != null) {
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                
                float longestSide = width;
                if (height > width) {
                    longestSide = height;
                }

                // The longest side is scaled to maxSize and the other side keeps the aspect ratio.
                // For example, a 512x384 thumbnail with maxSize 144 gives scale 0.28125 and
                // 144x108. A thumbnail smaller than maxSize is scaled up.
                float scale = maxSize / longestSide;
                Matrix matrix = new Matrix();
                if(scale != 1) {
                    matrix.postScale(scale, scale);
                }
                
                // "recreate" the new bitmap
                bitmapToReturn = Bitmap.createBitmap(originalBitmap, 0, 0, width,
                        height, matrix, true);
            }
        }
        
        return bitmapToReturn;
    }    
    
    public static Bitmap getThumbnail(Context context, Media media, int thumbnailKnd) {
        Bitmap bitmap = null;
        File mediaFile = null;

        if(context == null || media == null) {
            return null;
        } else if(Media.TYPE_AUDIO.equals(media.getType())) {
            // This sets the audio 'speaker' icon only.            
            return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumbnail_audio)).getBitmap();            
        } else if(Media.TYPE_VIDEO.equals(media.getType())) {
            if(media.getFilename() != null) {
                // Check if the media is a youtube video and stop here
                String contentType = media.getContentType();
                // A video with a filename must carry a non-null content type here. The check is
                // case-sensitive.
                if(contentType.contains("youtube")) {
                    return((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumbnail_video)).getBitmap();
                }
                
                Uri fileUri = getMediaInputUri(context, media);
                if (fileUri != null && "content".equals(fileUri.getScheme())) {
                    // Android content
                    try {
                        ContentResolver cr = context.getContentResolver();
                        // parseId reads the last path segment as a number and throws if it is not
                        // one. The Throwable catch then lets the file-path fallback below run.
                        long id = ContentUris.parseId(fileUri);
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, thumbnailKnd, null);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if(bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(media.getFilename(), thumbnailKnd);
                }
            }
            
            if(bitmap == null) {
                // The placeholder is returned before orientation correction and before the play
                // triangle is drawn, so it never gets the overlay.
                return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumbnail_video)).getBitmap();
            }
            
        } else if(Media.TYPE_PHOTO.equals(media.getType())) {
            if(media.getFilename() != null) {
                ContentResolver cr = context.getContentResolver();
                Uri fileUri = getMediaInputUri(context, media);
                if(fileUri  != null) {
                    if("content".equals(fileUri.getScheme())) {
                        // Android content
                        try {
                            long id = ContentUris.parseId(fileUri);
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, thumbnailKnd, null);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } 
                    // No thumbnail found, look the image up in the MediaStore by its path
                    if(bitmap == null) {
                        // The LIKE pattern matches any DATA value that ends with this path. For
                        // example, "/x/IMG_1.jpg" matches "/storage/emulated/0/x/IMG_1.jpg".
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { BaseColumns._ID }, MediaStore.Images.Media.DATA + " LIKE ?",
                                new String[] { "%" + fileUri.getPath() }, null);
                        
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, thumbnailKnd, null);
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                    
                if(bitmap == null) {                    
                    // No thumbnail found, use the actual media to generate one
                    FileInputStream fis = null;
                    try {
                        mediaFile = getMediaFile(context, media.getFilename(), media.getType());
                        if(mediaFile != null) {
                            fis = new FileInputStream(mediaFile);
                            bitmap = makeBitmap(mediaFile, 96 * 2 * 1024); // 96 - thumbnail size; 1024 - 2 bytes per pixel
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        if(fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } 
                        }
                    }
                } else {
                    // mediaFile stays null when a MediaStore thumbnail was found. Orientation
                    // correction then uses the stored filename instead.
                    mediaFile = null;
                }
            }
            if(bitmap == null) {
                return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumbnail_photo)).getBitmap();
            }
        } else {
            return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumbnail_other)).getBitmap();
        }

        // The path given is the file that was decoded when there was one, otherwise the media's
        // stored filename.
        bitmap = correctBitmapOrientation(bitmap, mediaFile != null ? mediaFile.getAbsolutePath() : media.getFilename());

        if(Media.TYPE_VIDEO.equals(media.getType()) && bitmap != null) {
            // Draw the play triangle over the video thumbnail
            Bitmap triangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_video_triangle);
            int width =  bitmap.getWidth();
            int height = bitmap.getHeight();
            int triangleWidth = triangle.getWidth();
            int triangleHeight =  triangle.getHeight();
            
            // calculate the scale - custom for video, because modifying frame size is not correct
            float scaleWidth = ((float) width) / triangleWidth;
            float scaleHeight = ((float) height) / triangleHeight;
            
            // createTexture a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);

            // We have to copy the bitmap, it cannot be modified (we could end up with
            // a "java.lang.IllegalArgumentException: Bitmap is immutable" exception
            // later on!
            Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), true);
            // Only decoded video thumbnails reach this point, since the placeholder drawables are
            // returned earlier. Recycling them here does not touch a resource drawable.
            bitmap.recycle();
            bitmap = bitmapCopy;
            Canvas videoCanvas = new Canvas(bitmap);
            Bitmap playArrowBitmap = Bitmap.createBitmap(triangle, 0, 0,
                    triangleWidth, triangleHeight, matrix, true);
            triangle.recycle();
            videoCanvas.drawBitmap(playArrowBitmap, 0, 0, new Paint());
            // Finished with the mutated triangle at this point
            playArrowBitmap.recycle();
        }
        
        return bitmap;
    }

    /**
     * Save the media (audio, image, video) contained within the byte[] to the device.
     * @param context The context.
     * @param media The metadata for the actual byte[].
     * @param mediaData The audio/image/video byte[].
     * @throws IOException If there was an error saving the file.
     */
    public static Uri saveMediaData(Context context, Media media, byte[] mediaData) throws IOException {
        
        // If the content-type is youtube, make a Uri to the media and stop here
        // This will prevent a file get created for youtube video when we know there is actually
        // no file there. The youtube media ID is stored in the Media object at this point.
        if(media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
            // The bytes are the video id, and no file is written or filename set for YouTube
            // media.
            String id = new String(mediaData);
            return Uri.parse(YOUTUBE_URL + id);
        }
            
        // Create a file
        File outputFile = createMediaOutputFile(context, media.getType(), media.getContentType());
       
        // The filename is set before any bytes are written, so if writing fails the media points
        // at an empty or partial file.
        media.setFilename(outputFile.toString());
        
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new ByteArrayInputStream(mediaData);
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];

            int numRead;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } finally {
            // Closing a ByteArrayInputStream does nothing and does not throw, so the output stream
            // close is always reached.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        // The scan runs after the streams are closed so the scanner sees the complete file.
        scanMedia(context, outputFile.getAbsolutePath());
        return Uri.fromFile(outputFile);
    }
    
    
    /**
     * Save the media (audio, image, video) contained within the InputStream to the device.
     * @param context The context.
     * @param media The metadata for the actual data.
     * @param rawData The stream holding the audio/image/video data.
     * @throws IOException If there was an error saving the file.
     */
    public static Uri saveMediaDataStream(Context context, Media media, InputStream rawData) throws IOException {
        
        // If the content-type is youtube, make a Uri to the media and stop here
        // This will prevent a file get created for youtube video when we know there is actually
        // no file there. The youtube media ID is stored in the Media object at this point.
        if(media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
            // The whole stream body is turned into the id string, and no file is created.
            String id = new String(RestAPIMethod.readDataChunked(rawData));
            return Uri.parse(YOUTUBE_URL + id);
        }
        
        // Create a file
        File outputFile = createMediaOutputFile(context, media.getType(), media.getContentType());
       
        media.setFilename(outputFile.toString());
        
        // rawData is not closed here, so the caller keeps ownership of the stream.
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];

            int numRead;
            while ((numRead = rawData.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        
        if(outputFile.exists() && outputFile.getName() != null) {
            String fileName = outputFile.getName();
            int indexOfExtension = fileName.lastIndexOf('.');
            // Only names without any dot are renamed. Of the types, only "Other" with an unknown
            // content type gets no extension from createMediaOutputFile. For example,
            // OTHER_<stamp>_<n> guessed as "image/png" becomes OTHER_<stamp>_<n>.png.
            if(indexOfExtension == -1) {
                BufferedInputStream bis = null;
                try {
                    // guessContentTypeFromStream needs a stream that supports mark and reset,
                    // which the BufferedInputStream provides. A bare FileInputStream would always
                    // yield null here.
                    bis = new BufferedInputStream(new FileInputStream(outputFile));
                    String contentType = URLConnection.guessContentTypeFromStream(bis);
                    if(contentType != null) {
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                        if(extension != null) {
                            File parent = outputFile.getParentFile();
                            File newFile = new File(parent, fileName + "." + extension);
                            // If the rename fails, the media keeps the old name but still gets the
                            // guessed content type below.
                            if(outputFile.renameTo(newFile)) {
                                // Keep the media pointing at the renamed file
                                outputFile = newFile;
                                media.setFilename(outputFile.toString());
                            }
                            
                            // Save the content type since we could have guessed the file format
                            media.setContentType(contentType);
                        }
                    }
                } finally {
                    if(bis != null) {
                        bis.close();
                    }
                }
            }
        }
        
        // outputFile is the renamed file if the rename succeeded.
        scanMedia(context, outputFile.getAbsolutePath());
        return Uri.fromFile(outputFile);
    }
    
    /**
     * To be able to delete the file we have to delete it from the file system 
     * and also delete the mapping between the id in MediaStore and it's Uri.
     * 
     * @param context
     * @param media
     * @return wether the file has been deleted
     */
    public static boolean deleteMediaData(Context context, Media media) {
        boolean wasDeleted = false;
        Uri fileUri = getMediaInputUri(context, media);
        if(fileUri != null) {
            // First, try to remove it from the MediaStore
            try {
                // Any resolver exception is swallowed so the file-system steps below still run.
                if(context.getContentResolver().delete(fileUri, null, null) > 0) {
                    wasDeleted = true; 
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Then, remove it from the filesystem
            if(!wasDeleted) {
                File file = new File(media.getFilename());
                wasDeleted = file.delete();    
            }
            
            if(!wasDeleted) {
                try {
                    // deleteFile only takes a bare name inside the app's private files directory.
                    // A path with separators throws and is caught.
                    wasDeleted = context.deleteFile(media.getFilename());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return wasDeleted;
    }
    
    /**
     * Checks to make sure the media is valid.
     *
     * @param context
     * @param m
     * @return
     */
    public static boolean hasValidMedia(Context context, Media m) {
        boolean hasValidMedia = true;

        // If the media's YouTube ID exists this file is model valid
        String youTubeId = m.getYouTubeMediaID();
        // An empty YouTube id does not count as valid media.
        if(youTubeId != null && m.getYouTubeMediaID().length() > 0) {
            return true;
        }

        if (m.getFilename() != null) {
            Uri fileUri = getMediaInputUri(context, m);
            if(fileUri  != null) {
                // A size of 0 counts as invalid, and getSizeFromUri also returns 0 when the Uri
                // cannot be opened.
                if (getSizeFromUri(context, fileUri) <= 0) {
                    hasValidMedia = false;
                }
            } else {
                hasValidMedia = false;
            }
        } else {
            hasValidMedia = false;
        }

        return hasValidMedia;
    }

    /**
     * Open up the external viewer for a media.
     * @param context The context.
     * @param media The media to view.
     */
    public static void launchMediaViewer(Context context, Media media) {
        launchMediaViewer(context, media, getMediaInputUri(context, media));
    }
    
    /**
     * Open up the external viewer for a media stored at the given Uri.
     *
     * @param context
     * @param media
     * @param fileUri
     */
    public static void launchMediaViewer(Context context, Media media, Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if(Media.TYPE_PHOTO.equals(media.getType())) {
            intent.setDataAndType(fileUri, "image/*");
        } else if (Media.TYPE_AUDIO.equals(media.getType())) {
            intent.setDataAndType(fileUri, "audio/*");
        } else if (Media.TYPE_VIDEO.equals(media.getType())) {
            // A video must carry a non-null content type here.
            if (media.getContentType().contains("youtube")) {
                // If it's a youtube video, it's stored as "http://www.youtube.com/watch?v=<youtubeID>".
                // Setting the Data will open up a browser instead of
                // showing the Video Selector.  
                intent.setData(fileUri);
            } else {
                intent.setDataAndType(fileUri, "video/*");
            }
        } else {
            String contentType = media.getContentType();
            if(contentType != null && contentType.trim().length() > 0) {
                intent.setDataAndType(fileUri, contentType.trim());
            } else {
                intent.setData(fileUri);
            }
        }
        // setFlags replaces any flags already on the intent, and the viewer is granted read access
        // to the Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // No Viewer found
        	String text = context.getString(R.string.error_file_format); 
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();        	
        }
    }
    
    /**
     * Download a file from the URL and store it locally. 
     *
     * @param context The context.
     * @param urlString The URL to load the binary data.
     * @param fileName The name to use to store it internally.
     * @throws IOException If the URL cannot be formed or the data could not stored locally.
     */
    public static void downloadFromUrl(Context context, String urlString, String fileName) throws IOException {
        URL url = new URL(urlString);
        long startTime = System.currentTimeMillis();
        URLConnection ucon = url.openConnection();
        InputStream is = null;
        BufferedInputStream bis = null;
        
        try {
            // We'll need the bytes to store a local file
            // Well, let's read it a few at a time to not clog the app's memory
            // size	
            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);
    
            // The whole download is held in memory before writing. A failed download therefore
            // never opens or overwrites the local file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();        
            byte[] localData = new byte[50];
            int bytesRead;
            while ((bytesRead = bis.read(localData, 0, localData.length)) != -1) {
                baos.write(localData, 0, bytesRead);
            }
        
            // Now, let's write out the bytes to internal storage to be used later
            FileOutputStream fos = null;
            try{
                // MODE_PRIVATE overwrites any existing file with the same name.
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(baos.toByteArray());
            } finally {
                if(fos != null) {
                    fos.close();
                }
            }
        } finally {
            if(bis != null) {
                bis.close();
            }
            if(is != null) {
                is.close();
            }
        }
        
        long millis = System.currentTimeMillis() - startTime;
        // This is integer division, so 1999 ms logs as 0 seconds.
        Log.d("MM", "download ready in" + (millis / 1000) + " sec");
    }
    
    /**
     * Retrieve the binary data that corresponds to a locally stored avatar.
     * @param context The context.
     * @param fileName The filename to locally store.
     * @return The avatar data, otherwise <em>null</em>.
     * @throws IOException If there was a problem reading the data.
     */
    public static Bitmap getAvatarBitmap(Context context, String fileName) throws IOException {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.openFileInput(fileName);
            // Data that cannot be decoded gives null, while a missing file throws
            // FileNotFoundException.
            bitmap = BitmapFactory.decodeStream(is);
            
        } finally {
            if(is != null) {
                is.close();
            }
        }
        return bitmap;
    }        
    
    /**
     * Create a new file in the application's external files directory.
     * @param context The context.
     * @param type The type of media to create a file for.
     * @param contentType The content type used to pick the file extension, may be null.
     * @return The newly created temporary file.
     * @throws IOException If we couldn't create a proper file.
     */
    public static File createMediaOutputFile(Context context, String type, String contentType) throws IOException {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String prefix = "";
        String ext = "";
        File mediaStorageDir = null;
        // A file is only created when external storage is mounted. Otherwise, or when the folder
        // cannot be made, an IOException is thrown.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage
            if(Media.TYPE_AUDIO.equals(type)) {
                prefix = "AUD_" + timeStamp + "_"; 
                if(contentType != null && contentType.trim().length() > 0) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                    if(extension != null) {
                        ext = "." + extension;
                    }
                }
                if(ext.length() == 0) {
                    ext = ".mp3"; // Default value
                }
                mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Audio");
            } else if(Media.TYPE_VIDEO.equals(type)) {
                prefix = "VID_" + timeStamp + "_"; 
                if(contentType != null && contentType.trim().length() > 0) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                    if(extension != null) {
                        ext = "." + extension;
                    }
                }
                if(ext.length() == 0) {
                    ext = ".mp4"; // Default value
                }
                mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Video");
            } else if(Media.TYPE_PHOTO.equals(type)) {
                prefix = "IMG_" + timeStamp + "_"; 
                if(contentType != null && contentType.trim().length() > 0) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                    if(extension != null) {
                        ext = "." + extension;
                    }
                }
                if(ext.length() == 0) {
                    ext = ".jpg"; // Default value
                }
                mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Images");
            } else {
                // Other
                prefix = "OTHER_" + timeStamp + "_"; 
                if(contentType != null && contentType.trim().length() > 0) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                    if(extension != null) {
                        ext = "." + extension;
                    }
                }
                // "Other" files get no default extension, so with an unknown content type the name
                // has none.
                mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Others");
            }
    
    
            // Create the storage directory if it does not exist
            if (mediaStorageDir.exists()){
                // createTempFile adds a unique number, so two files made in the same second do not
                // collide. For example, a photo with "image/png" becomes
                // Media/Images/IMG_<stamp>_<n>.png.
                return File.createTempFile(prefix, ext, mediaStorageDir);
            } else{
                // If mkdirs fails, execution falls through to the IOException below.
                if(mediaStorageDir.mkdirs()){
                    return File.createTempFile(prefix, ext, mediaStorageDir);
                }
            }
        } else{
            Log.w("TBA", "Attempted to create a media output file but no external storage was mounted.");
        }
        
        
        throw new IOException("No media folder on external storage");
    }
    
    /**
     * Create the Uri for the new media file.
     * @param context The context.
     * @param mediaType The type of media needing a proper Uri.
     * @return The Uri of the file that sould be used to store the media.
     * @throws IOException if there was a problem creating the output file.
     */
    public static Uri createMediaOutputUri(Context context, String mediaType) throws IOException {
        // Create a media file name
        File mediaFile = createMediaOutputFile(context, mediaType, null);
        // The content type is null here, so the per-type default extension is always used.
        return Uri.fromFile(mediaFile);
    }    

    /**
     * Helper function to obtain the number of bytes for a URI denoting a complete file.
     * @param context The context.
     * @param uri The uri connected to a file.
     * @return The size of the file, otherwise 0 if it couldn't be found.
     */
    public static int getSizeFromUri(Context context, Uri uri) {
        try {
            InputStream rawData = null;
            int iResult = 0;
            ContentResolver cr = context.getContentResolver();
            try {
                rawData = cr.openInputStream(uri);
                // available() is taken as the file size, so an empty file or unreadable stream
                // reports 0.
                iResult = rawData.available();
            } finally {
                if(rawData != null) {
                    rawData.close();
                }
            }
            return iResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }       

    /**
     * Request a video be taken from the device. Note that you should have a class that extends an
     * Activity in your application in order for this
     * to work.  This instance of the Activity you provide will be notified of status updates and
     * allows you to intercept the result from the
     * created menu item.
     *
     * @param activity The Activity that will be responsible for handling the onActivityResult.
     * @param activityRequestCode The request id that is used to reference this request when the
     * onActivityResult occurs.
     */
    public static void requestVideo(final WelvavexBaseActivity activity, final int activityRequestCode){
        PermissionManager.getInstance().requestPermissions(activity, Constants.Permission.PERMISSION_CAMERA,
                new PermissionManager.PermissionInterface() {
                    @Override
                    public void onPermissionGranted() {
                        // Capture only starts after the permission request is granted.
                        takeVideo(activity, activityRequestCode);
                    }

                    @Override
                    public void onPermissionDenied() {
                        activity.showToast(activity.getString(R.string.permission_denied));
                    }
                });
    }

    /**
     * Take a video using the camera application.
     *
     * @param activity - Activity, Activity that will initiate the intent
     * @param activityRequestCode
     */
    private static void takeVideo(WelvavexBaseActivity activity, int activityRequestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if(isYouTubeUploadEnabled()){
                // EXTRA_DURATION_LIMIT is in seconds: 60 when a YouTube account is configured,
                // otherwise 30.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            } else {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // Ensure there is an activity that can be done
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, activityRequestCode);
            } else {
                activity.showToast(com.welvavex.mobile.android.R.string.no_viewer_found_for_this_content_msg);
            }
        } catch (Exception x) {
            Log.w("MediaManager", "Error recording video: " + x);
            activity.showToast(com.welvavex.mobile.android.R.string.errorUnexpected);
        }
    }

    /**
     * Returns if we should allow for upload video to YouTube based on configuration.
     *
     * @return If we are allowed to upload Videos to Youtube.
     */
    private static boolean isYouTubeUploadEnabled() {
        // The account counts as configured only when it is non-empty after trimming.
        return ConfigurationManager.selectedYouTubeAccnt.get().trim().length() > 0;
    }

    /**
     * Request a photo be taken from the device. Note that you should have a class that extends an Activity
     * in your application in order for this to work.  This instance of the Activity you provide will be notified
     * of status updates and allows you to intercept the result from the created menu item.
     *
     * @param activity The Activity that will be responsible for handling the onActivityResult.
     * @param activityRequestCode The request id that is used to reference this request when the onActivityResult
     * occurs.
     * @param uri A Uri pointing to a temporary file that can be used as a destination to a file.  If 'null' is
     * used a default location will be used.
     */
    public static void requestPhoto(final WelvavexBaseActivity activity, final int activityRequestCode, final Uri uri){

        PermissionManager.getInstance().requestPermissions(activity, Constants.Permission.PERMISSION_CAMERA,
                new PermissionManager.PermissionInterface() {
                    @Override
                    public void onPermissionGranted() {
                        takePhoto(activity, activityRequestCode, uri);
                    }

                    @Override
                    public void onPermissionDenied() {
                        activity.showToast(activity.getString(R.string.permission_denied));
                    }
                });
    }

    /**
     * Take a Picture via the camera activity.
     *
     * @param activity
     * @param activityRequestCode
     * @param uri
     */
    private static void takePhoto(WelvavexBaseActivity activity, int activityRequestCode, Uri uri){
        // The file must lie under a path configured for the ".fileprovider" authority. This runs
        // before the try, so a failure here reaches the caller.
        Uri imageUri = uri != null ? FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath())) : null;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (uri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {
                Log.v("MediaManager", "Uri = null -> Default location will be used.");
            }

            // Ensure there is an activity that can be done
            if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Write permission lets the camera app write into the content Uri.
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(cameraIntent, activityRequestCode);
            } else {
                activity.showToast(com.welvavex.mobile.android.R.string.no_viewer_found_for_this_content_msg);
            }
        } catch (Exception x) {
            Log.w("MediaManager", "Error taking photo: " + x);
            activity.showToast(com.welvavex.mobile.android.R.string.errorUnexpected);
        }

    }

    /**
     * Let the user select a photo from the provided Media Library.
     *
     * @param activity
     * @param activityRequestCode
     * @param uri
     */
    public static void selectPhotoFromLibrary(WelvavexBaseActivity activity, int activityRequestCode, Uri uri){
        // This runs without a try, so any FileProvider failure reaches the caller.
        Uri imageUri = uri != null ? FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath())) : null;
        Intent libraryIntent = new Intent(Intent.ACTION_PICK);
        libraryIntent.setType("image/*");
        if (uri != null) {
            libraryIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            Log.v("MediaManager", "Uri = null -> Default location will be used.");
        }

        // Ensure there is an activity that can be done
        if (libraryIntent.resolveActivity(activity.getPackageManager()) != null) {
            libraryIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(libraryIntent, activityRequestCode);
        } else {
            activity.showToast(com.welvavex.mobile.android.R.string.no_viewer_found_for_this_content_msg);
        }
    }

    /**
     * Request audio to be recorded by the device. Note that you should have a class that extends
     * an Activity in your application in order for this to work. This instance of the Activity you
     * provide will be notified of status updates and allows you to intercept the result
     * from the created menu item.
     *
     * @param activity
     * @param activityRequestCode
     */
    public static void requestAudio(final WelvavexBaseActivity activity, final int activityRequestCode){
        PermissionManager.getInstance().requestPermissions(activity, Constants.Permission.PERMISSION_AUDIO,
                new PermissionManager.PermissionInterface() {
                    @Override
                    public void onPermissionGranted() {
                        recordAudio(activity, activityRequestCode);
                    }

                    @Override
                    public void onPermissionDenied() {
                        activity.showToast(activity.getString(R.string.permission_denied));
                    }
                });
    }

    /**
     * Record Audio by the device.
     *
     * @param activity
     * @param activityRequestCode
     */
    private static void recordAudio(WelvavexBaseActivity activity, int activityRequestCode){
        try {
            // The output file is created before the recorder starts.
            Uri uri = MediaManager.createMediaOutputUri(activity, Media.TYPE_AUDIO);
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // The Samsung voice recorder doesn't send a result back
            samsungVoiceRecorderFix(activity, intent);

            // Ensure there is an activity that can be done
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, activityRequestCode);
            } else {
                activity.showToast(com.welvavex.mobile.android.R.string.no_sound_recorder_app_found);
            }
        } catch (ActivityNotFoundException a) {
            activity.showToast(com.welvavex.mobile.android.R.string.no_sound_recorder_app_found);
        } catch (IOException i) {
            activity.showToast(com.welvavex.mobile.android.R.string.errorUnexpected);
            i.printStackTrace();
        }
    }

    /**
     * When only the Samsung voice recorder is available, looks up the Uri of the
     * last recorded audio file in the MediaStore.
     *
     * @param activity
     * @return The Uri of the recording, otherwise null.
     */
    public static Uri onAudioRecordingStopped(WelvavexBaseActivity activity) {
        Uri sugestedURI = null;
        if (deviceHasOnlySamsungVoiceRecorder) {
            String idString = null;
            String displayName = null;
            Cursor audio = null;
            if (mFileObserver != null) {
                // Watching stops before the query, so files created afterwards are not recorded.
                mFileObserver.stopWatching();
            }
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
            };
            audio = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            // A match needs at least one MediaStore audio row and at least one name seen by the
            // observer.
            try {
                if (audio.getCount() > 0 && mAudioFileNames != null
                        && mAudioFileNames.size() > 0) {
                    audio.moveToLast();
                    idString = audio.getString(
                            audio.getColumnIndex(MediaStore.Audio.Media._ID));
                    displayName = audio.getString(
                            audio.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

                    // A MediaStore row is only accepted when its display name matches the newest
                    // name the observer saw created. This keeps an older recording from being
                    // returned.
                    if (displayName.equals(mAudioFileNames.get(mAudioFileNames.size() - 1))) {
                        sugestedURI = Uri.parse(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + idString);
                    }
                }
            } finally {
                if (audio != null) {
                    audio.close();
                }
            }
        }
        return sugestedURI;
    }

    /**
     * Restores the Samsung voice recorder state.
     *
     * @param savedInstanceState
     */
    public static void onRestoreActivityInstanceState(Bundle savedInstanceState) {
        if (deviceHasOnlySamsungVoiceRecorder) {
            deviceHasOnlySamsungVoiceRecorder = savedInstanceState
                    .getBoolean(SAMSUNG_VOICE_RECORDER);
        }
    }

    /**
     * Saves the Samsung voice recorder state.
     *
     * @param outState
     */
    public static void onSaveActivityInstanceState(Bundle outState) {
        if (deviceHasOnlySamsungVoiceRecorder) {
            // The key is only written when the flag is true, and getBoolean returns false when the
            // key is missing.
            outState.putBoolean(SAMSUNG_VOICE_RECORDER, deviceHasOnlySamsungVoiceRecorder);
        }
    }

    /**
     * Workaround for devices whose only sound recorder is the Samsung voice recorder.
     * In that case this is remembered and the audio folder is watched so the recorded
     * file can be found once the recording has stopped.
     *
     * @param intent
     */
    private static void samsungVoiceRecorderFix(WelvavexBaseActivity activity, Intent intent) {
        List<ResolveInfo> recorderActivities = activity.getPackageManager().queryIntentActivities(intent,
                0);
        // The workaround only applies when the recorder named by the constants is the single
        // activity that resolves the intent.
        if (recorderActivities.size() == 1) {
            ResolveInfo recorderActivity = recorderActivities.get(0);
            String packageName = recorderActivity.activityInfo.packageName;
            String className = recorderActivity.activityInfo.name;
            if (packageName != null && className != null) {
                if (packageName.equals(SAMSUNG_VOICE_RECORDER_PACKAGE_NAME)
                        && className.equals(SAMSUNG_VOICE_RECORDER_CLASS_NAME)) {

                    deviceHasOnlySamsungVoiceRecorder = true;
                    // A fresh list is made per recording, so names from earlier recordings are
                    // dropped.
                    mAudioFileNames = new ArrayList<String>();
                    addObserver(activity, Media.TYPE_AUDIO);
                }
            }
        }
    }

    private static FileObserver mFileObserver;
    private static ArrayList<String> mAudioFileNames;
    private static boolean deviceHasOnlySamsungVoiceRecorder = false;
    private static final String SAMSUNG_VOICE_RECORDER = "SamsungVoiceRecorder";
    private static final String SAMSUNG_VOICE_RECORDER_CLASS_NAME = "com.sec.android.app.voicerecorder.VoiceRecorder";
    private static final String SAMSUNG_VOICE_RECORDER_PACKAGE_NAME = "com.sec.android.app.voicerecorder";

    private static void addObserver(Context context, String mediaType) {
        try {
            // This creates a real, empty AUD_ file only to learn the audio folder path. The file
            // is left in that folder.
            File probeFile = createMediaOutputFile(context, mediaType, null);
            File temp;

            // Falls back to the file itself when it has no parent.
            if (probeFile.getParentFile() != null) {
                temp = probeFile.getParentFile();
            } else temp = probeFile;

            // Track the names of files created and deleted in the media folder
            mFileObserver = new FileObserver(temp.getAbsolutePath()) {
                @Override
                public void onEvent(int event, String path) {
                    if (event == FileObserver.CREATE) {
                        if (path != null && path.indexOf("tmp") > 0) {
                            // Only names with a separator character followed by "tmp" are
                            // tracked. That suffix is cut off, so "Voice 001.m4a.tmp"
                            // ("tmp" found at 14) is cut at 13 and gives "Voice 001.m4a". The
                            // result is then compared with the MediaStore DISPLAY_NAME.
                            path = (String) path.subSequence(0, path.indexOf("tmp") -1);
                            mAudioFileNames.add(path);
                        }
                    } else if (event == FileObserver.DELETE) {
                        if (path != null && path.indexOf("tmp") > 0) {
                            path = (String) path.subSequence(0, path.indexOf("tmp") -1);
                            if (mAudioFileNames.contains(path)) {
                                mAudioFileNames.remove(path);
                            }
                        }
                    }
                }
            };
            // The observer is held in a static field because a FileObserver stops sending events
            // once it is garbage collected.
            mFileObserver.startWatching();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * After a new file was created make sure that the file was added to #Mediastore#. Otherwise
     * the recently created file may be not visible with Intent #Media.ACTION_PICK#.
     *
     * @param context  The context.
     * @param filePath The file Absolute path.
     */
    public static void scanMedia(Context context, String filePath) {
        // The scan is asynchronous and the callback only logs, so callers cannot wait for the file
        // to appear in MediaStore.
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("MediaManager", "Scanned path: " + path);
                        Log.d("MediaManager", "Scanned file's Uri: " + uri);
                    }
                });
    }

    /**
     * Cancel temporary photo capture and delete its file
     *
     * @param context The context.
     * @param fileUri The file Uri to be canceled.
     */
    public static void cancelPhotoCapture(Context context, Uri fileUri) {
        if (fileUri != null) {
            if ("content".equals(fileUri.getScheme())) {
                try {
                    // Let's tell the media database that the file has now been deleted
                    ContentResolver cr = context.getContentResolver();
                    // Only an IllegalArgumentException is ignored here, and any other exception
                    // reaches the caller.
                    cr.delete(fileUri, null, null);
                } catch (IllegalArgumentException ex) {
                    // delete fails if there is no mapping between the fileUri and the corresponding database entry of the media
                }
            }
            // For a file: Uri this is the captured file itself.
            File file = new File(fileUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
