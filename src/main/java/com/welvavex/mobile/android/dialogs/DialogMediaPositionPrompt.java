/*
 * Extends the position prompt so it can also carry a Media item. extractExtras builds that item
 * from the intent keys declared here, and the title changes to the edit-media string when media is
 * flagged.
 */
package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Media;

/**
 * Gets information from user about the POI and Media to be added.
 *
 **/

public class DialogMediaPositionPrompt extends DialogPositionPrompt {

	// intent extra keys
	public static final String EXTRA_MEDIA_CONTENT_URI = "poi-media-content-uri";
	public static final String EXTRA_MEDIA_CONTENT_TYPE = "poi-media-content-type";
	public static final String EXTRA_MEDIA_TYPE = "poi-media-content-mediatype";
	public static final String EXTRA_MEDIA_COPYRIGHT = "poi-media-copyright";
	public static final String EXTRA_MEDIA_AUTHOR = "poi-media-author";
	public static final String EXTRA_MEDIA_CONTENT_TIMESTAMP = "poi-media-content-ts";
	public static final String EXTRA_MEDIA_SIZE = "poi-media-size";

	protected Media media;

	@Override
	protected void extractExtras(Bundle bundle){
		super.extractExtras(bundle);
		// media is built only when extra_has_media is true; otherwise it stays null. A missing
		// size or timestamp extra reads as 0.
		boolean hasMedia = bundle.getBoolean("extra_has_media", false);
		if(hasMedia){
			String uri = bundle.getString(EXTRA_MEDIA_CONTENT_URI);
			String type = bundle.getString(EXTRA_MEDIA_TYPE);
			media = new Media(uri, type);

			media.setSize(bundle.getInt(EXTRA_MEDIA_SIZE));

			media.setAuthor(bundle.getString(EXTRA_MEDIA_AUTHOR));
			media.setCopyright(bundle.getString(EXTRA_MEDIA_COPYRIGHT));
			media.setContentType(bundle.getString(EXTRA_MEDIA_CONTENT_TYPE));
			media.setTimestamp(bundle.getLong(EXTRA_MEDIA_CONTENT_TIMESTAMP));
		}

	}

	@Override
	protected String getViewTitle() {
		// The flag is read again from the intent rather than from media, so the title follows that
		// extra alone.
		boolean hasMedia = getIntent().getExtras().getBoolean("extra_has_media", false);
		if (hasMedia)
			return this.getString(R.string.edit_media);
		else
			return super.getViewTitle();
	}
}
