/*
 * Caches a file under the "images" subfolder using the parent file-cache task. When the task
 * finishes, it decodes the cached file into the given view's background and makes the view
 * visible.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welvavex.mobile.SuccessFailListener;

public class ImageCacheTask extends FileCacheTask
{

	ImageView viewToUpdate;

	public ImageCacheTask(Context context, String fileName, ImageView viewToUpdate, SuccessFailListener sfl)
	{
		super(context, fileName, "images", sfl);
		this.viewToUpdate = viewToUpdate;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// The parent's completion handling runs first. The cached file is read only after that.
		super.onPostExecute(result);
		if (viewToUpdate != null)
		{
			// Runs on the UI thread and decodes the whole file at full size.
			viewToUpdate.setBackgroundDrawable(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(cacheFile
				.getAbsolutePath())));
			viewToUpdate.setVisibility(View.VISIBLE);
		}
	}

}
