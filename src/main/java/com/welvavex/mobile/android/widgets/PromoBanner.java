/*
 * Shows a promotional banner described by a cached JSON file, or a default image when no promo
 * applies. updateBanner either downloads the JSON first or reads the copy already cached, then
 * parsePromoBannerJson reads it. The parser checks the linked message, the date window and the
 * audience against the user's elite status. When every check passes, it sets the banner image and
 * a click listener that opens the message; otherwise useDefaultBanner restores the fallback. The
 * fields hold the values parsed on the last pass, and bannerUpdateListener hears success or
 * failure.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageButton;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.android.tasks.FileCacheTask;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.PrivateMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class PromoBanner extends ImageButton {

	/**
	 * Picked from the JSON by screen density; null after parsing means no usable image for this
	 * device.
	 */
	String imageUrl;
	String jsonUrl;
	
	String title;
	int messageId;
    long startDateMillis;
    long endDateMillis;
    String audience;
    
    /**
     * Fixed cache file names, so each new download replaces the earlier promo.
     */
    private static String BANNER_IMAGE_FILENAME = "promobanner.png";
    private static String PROMO_JSON_FILENAME = "promobanner.json";
    
    private static final String PROMO_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private OnClickListener defaultOnClickListener;
	private SuccessFailListener bannerUpdateListener;
	private int defaultBannerResource = R.drawable.main_menu_uservoice;
	private static String JSON_CACHE_SUBDIRECTORY = "json";
	Context context;
	
    public PromoBanner(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PromoBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// Servers whose URL contains "vdev" read the promo JSON from a separate URL resource.
		if (!ConfigurationManager.serverUrl.get().contains("vdev")) {
	    	jsonUrl = Utils.getString(R.string.promo_banner_json_url);
		} else {
			jsonUrl = Utils.getString(R.string.promo_banner_json_url_vdev);			
		}
    }
	
	public void setDefaultOnClickListener(OnClickListener defaultOnClickListener) {
		this.defaultOnClickListener = defaultOnClickListener;
	}
	
	public void setBannerUpdateListener(SuccessFailListener bannerUpdateListener) {
		this.bannerUpdateListener = bannerUpdateListener;
	}
	
	/**
	 * Passing true downloads the JSON and then fetches the image; passing false uses the JSON and
	 * image already cached.
	 */
	public void updateBanner(boolean updateFromNetwork) {
		if (updateFromNetwork) {
			final FileCacheTask fileCacheTask = new FileCacheTask(context, PROMO_JSON_FILENAME, JSON_CACHE_SUBDIRECTORY,
					new SuccessFailListener() {
						@Override
						public void success(final Object data) {
							// Once the JSON is cached, parsing with true also downloads the banner
							// image.
							parsePromoBannerJson(true);
						}
					
						@Override
						public void failure(final Object data, final String reason) {
						}
					});

			fileCacheTask.execute(jsonUrl);
		} else {
			// Reads the cached JSON and loads the image from the image cache, with no download.
			parsePromoBannerJson(false);
		}
	}

	private void parsePromoBannerJson(boolean downloadImage) {
		InputStream in = null;
		try {

	        // Created per call. The 'Z' is a quoted literal, so the zone is set to UTC to read
	        // timestamps as UTC.
	        final SimpleDateFormat df = new SimpleDateFormat(PROMO_DATE_FORMAT_STRING, Locale.US);
	        df.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // Fields are reset on each pass so values from an earlier JSON never carry over.
	        imageUrl = null;
	        title = null;
	        messageId = 0;
	        startDateMillis = 0;
	        endDateMillis = 0;
	        audience = null;
	        int audienceInt = -1; // invalid until set
			File mediaCacheImageFile = null;
			// With no cached JSON yet, as before the first download, the default banner is shown.
			File jsonFile = new File(Utils.Files.getCacheDirectory(JSON_CACHE_SUBDIRECTORY), PROMO_JSON_FILENAME);
			if (!jsonFile.exists()) {
				useDefaultBanner();
	        	return;
			}
			in = new FileInputStream(jsonFile);
			JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			int displayDensity = Utils.Device.getDisplayDensity();
	        reader.beginObject();
	        // The outer key is skipped without checking its name; its value is read as the object
	        // that holds the promo fields.
	        reader.nextName();
			reader.beginObject();
			while (reader.hasNext()) {
	        	String name = reader.nextName();
	        	if (name.equals("title")) {
	        		title = reader.nextString();
	        	} else if (name.equals("imageMdpi") && (displayDensity <= 160)) { //MDPI
	        		imageUrl = reader.nextString().replace("\\", "");
	        	} else if (name.equals("imageHdpi") && (displayDensity >= 240)) { //HDPI
	        		imageUrl = reader.nextString().replace("\\", "");
	        	} else if (name.equals("message_id")) {
	        		messageId = reader.nextInt();
	        	} else if (name.equals("date_start")) {
	        		startDateMillis = df.parse(reader.nextString()).getTime();
	        	} else if (name.equals("date_end")) {
	        		endDateMillis = df.parse(reader.nextString()).getTime();
	        	} else if (name.equals("audience")) {
	        		audience = reader.nextString();
	        	} else {
	        		reader.skipValue();
	        	}
			}
			reader.endObject();
			reader.endObject();

			// No image for this density means no promo banner.
			if (imageUrl == null) {
				useDefaultBanner();
	        	return;
			}

			// The banner only opens an existing message; a message id of -1 makes it fall back to
			// the default.
			final PrivateMessage pm = MessageManager.getInstance().getMessage(messageId);
			final int messageID = pm.getMessageID();
			
			
			// TODO round to the perHour/day? Also don't redownload png unless new url
			if (messageID == -1) {
 				useDefaultBanner();
 				return;
			} else if ((System.currentTimeMillis() < startDateMillis) || (System.currentTimeMillis() > endDateMillis)) {
				useDefaultBanner();
				return;
			} else {
				// Audience strings map to codes 3 down to 0; a null or unknown audience leaves -1,
				// which falls through to showing the banner.
				switch (audience == null ? "" : audience) {
					case "all":
						audienceInt = 3;
						break;
					case "only-elite":
						audienceInt = 2;
						break;
					case "never-elite":
						audienceInt = 1;
						break;
					case "not-elite":
						audienceInt = 0;
						break;
					default:
						break;
				}
				
				// Only codes 2, 1 and 0 check elite status against the purchase manager and can
				// reject the banner.
				switch (audienceInt) {
					case 2: // must be elite
						if (!PurchaseManager.getInstance().isElite()) {
							useDefaultBanner();
							return;
						}
						break;
					case 1: // must have never had elite
						if (PurchaseManager.getInstance().hasHadElite()) {
							useDefaultBanner();
							return;
						}
						break;
					case 0: // must not be elite
						if (PurchaseManager.getInstance().isElite()) {
							useDefaultBanner();
							return;
						}
						break;
					default: // "all" and unknown audiences show the banner
						break;
				}
			}
			
			final OnClickListener bannerListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
	                //create message activity to view message
					Intent intent = new Intent(context, MessageViewActivity.class);
					intent.putExtra("_id", pm.getMessageID());
					intent.putExtra("subject", pm.getSubject());
					intent.putExtra("from_name", pm.getFromName());
					intent.putExtra("text", pm.getMessageText());
					PromoBanner.this.context.startActivity(intent);
	                
					// Opening the banner also marks its message as read.
					MessageManager.getInstance().markMessageRead(pm.getMessageID(), true, null);
				}
			};

			// When downloading, the click listener and success callback are set only after the
			// image task succeeds.
			if (downloadImage) {
				final ImageCacheTask imageCacheTask = new ImageCacheTask(context, BANNER_IMAGE_FILENAME,
						this, new SuccessFailListener() {
					@Override
					public void success(final Object data) {
						setOnClickListener(bannerListener);
						if (bannerUpdateListener != null) {
							bannerUpdateListener.success(null);
						}
					}
				
					@Override
					public void failure(final Object data, final String reason) {
					}
				});

				imageCacheTask.execute(imageUrl);

			} else {
				// Expects an image cached by an earlier download under the images cache folder.
				mediaCacheImageFile = new File(Utils.Files.getCacheDirectory("images"), BANNER_IMAGE_FILENAME);
				setBackgroundDrawable(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(mediaCacheImageFile.getAbsolutePath())));
				setOnClickListener(bannerListener);
				if (bannerUpdateListener != null) {
					bannerUpdateListener.success(null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse, date or file error ends in the default banner, and the listener is told
			// of a failure.
			useDefaultBanner();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// need the try/finally construct, but don't need to do anything if we catch here
				}
			}
		}
	}

	/**
	 * Restores the fallback image and click action, and reports failure so the caller knows no
	 * promo is shown.
	 */
	private void useDefaultBanner() {
		setBackgroundResource(defaultBannerResource);
		setOnClickListener(defaultOnClickListener);
		if (bannerUpdateListener != null) {
			bannerUpdateListener.failure(null, null);
		}
	}
}
