/*
 * Downloads Gravatar images for a list of emails and stores each result in a static cache keyed by
 * the email exactly as given, which all instances share. Callers read that cache through
 * getGravatar, which returns null until the email has been fetched. When the service has no image,
 * the email is cached with a shared default avatar.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.security.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class GravatarTask extends AsyncHttpTask
{
	/**
	 * Decoded lazily from the resources of the first context that constructs a task, then reused
	 * by every instance.
	 */
	private static BitmapDrawable defaultAvatar;

	private static Hashtable<String, BitmapDrawable> imageCache = new Hashtable<String, BitmapDrawable>();
	private Resources res;

	// Emails to fetch avatars for.
	private ArrayList<String> emails;

	// Size of image to get, in number of pixels, assumes a square image.
	private int imageSizePixels;

	public GravatarTask(Context context, ArrayList<String> emails, int imageSizePixels)
	{
		this.res = context.getResources();
		this.emails = emails;
		this.imageSizePixels = imageSizePixels;

		if (defaultAvatar == null)
		{
			defaultAvatar = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.default_avatar));
		}
	}

	public static BitmapDrawable getGravatar(String email)
	{
		return imageCache.get(email);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Hashtable<String, String> queryParams = new Hashtable<String, String>();
		queryParams.put("s", Integer.toString(imageSizePixels));
		// With d=404, Gravatar answers 404 instead of serving its own placeholder, which lets the
		// code below substitute the bundled default.
		queryParams.put("d", "404");

		for (String email : emails)
		{
			InputStream in = null;
			// Gravatar addresses images by the MD5 of the trimmed, lower-cased email. Using
			// Locale.US keeps the lower-casing the same on any device locale.
			MD5 md5hash = new MD5(email.trim().toLowerCase(Locale.US).getBytes());
			String md5hex = MD5.toHex(md5hash.doFinal());
			HttpURLConnection conn = (HttpURLConnection) super.doInBackground("http://www.gravatar.com/avatar/" + md5hex, queryParams);
			try
			{
				if (conn.getResponseCode() == 404)
				{
					imageCache.put(email, defaultAvatar);
				}
				else
				{
					in = conn.getInputStream();
					BitmapDrawable avatar = new BitmapDrawable(res, in);
					imageCache.put(email, avatar);
				}
			}
			catch (Exception e)
			{
				// On failure, no cache entry is written, so getGravatar keeps returning null for
				// that email.
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}

		return null;
	}

}
