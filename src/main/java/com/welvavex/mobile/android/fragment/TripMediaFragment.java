/*
 * Shows the media attached to a trip's points as rows of thumbnails, and hides anything past an
 * initial limit behind a "show more" text. setupTripMedia walks the trip's points under the trip's
 * read lock. For each media it builds a thumbnail that opens a viewer on tap, starts a thumbnail
 * download, or builds a thumbnail whose tap downloads the full media. getMedia's REST listener
 * posts each result to mediaHandler. The handler then adds the thumbnail, or saves the downloaded
 * media and the trip, rebuilds the rows and launches the viewer. The trip and media container must
 * be set before onActivityCreated, because setupTripMedia returns early if either is null.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.util.ArrayList;

public class TripMediaFragment extends WelvavexFragment {
	protected WelvavexBaseActivity mActivity;
	protected Trip trip;
	
	/**
	 * Message codes for mediaHandler; getMedia picks the first or second by its thumbnail flag,
	 * and sends ERROR on failure.
	 */
	protected final int THUMBNAIL_DOWNLOADED = 1;
	protected final int MEDIA_DOWNLOADED = 2;
	protected final int ERROR = 3;
	
	private LinearLayout mediaContainer;
	private LinearLayout moreContainer;
	
	/**
	 * The row being filled; setupThumbnail starts a new one every mediaPerRow cells.
	 */
	private LinearLayout row;
	private TextView moreText;
	private int mediaPerRow = DEFAULT_MEDIA_PER_ROW;
	private static final int DEFAULT_MEDIA_PER_ROW = 3;
	private int maxInitialMediaDisplayed = DEFAULT_MAX_INITIAL_MEDIA_DISPLAYED;
	private static final int DEFAULT_MAX_INITIAL_MEDIA_DISPLAYED = 6;
	private int maxDownloadedMediaDisplayed = DEFAULT_MAX_DOWNLOADED_MEDIA_DISPLAYED;
	private static final int DEFAULT_MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;
	private String thumbnailSize = "Size97x97";
	/**
	 * Counts every cell added, blank placeholders included; it drives row breaks and the "show
	 * more" threshold.
	 */
	private int mediaCount = 0;
	
	/**
	 * Volatile because the dialog's cancel callback sets it and mediaHandler reads it; each
	 * download tap resets it to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Bytes of each downloaded thumbnail; getThumbnails returns this same list, and onDestroyView
	 * empties it.
	 */
	private ArrayList<Thumbnail> thumbnailList = new ArrayList<Thumbnail>();
	
	public class Thumbnail {
		public Media media;
		public byte[] data;
	}
	
	@Override
	public void onDestroyView() {
		unregisterLocalBroadcastReceivers();
		thumbnailList.clear();
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before setupTripMedia, which creates every view with this activity.
        mActivity = (WelvavexBaseActivity) getActivity();
        setupTripMedia();
        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
    }
	
	@Override
	protected void broadcastReceived(Context context, String action,
			Intent intent) {
		if("BROADCAST_TRIP_UPDATED".equals(action)){
			// The -1 defaults mean a broadcast without these extras can only match a trip whose id
			// is -1.
			int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long tripUpdatedTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			
			if(trip != null && trip.getId() == tripId && tripUpdatedTime != trip.getUpdateTimestamp()){
				Log.w("TripMediaFragment", "Please add code to update the trip and related view.");
			}
		}
	}

	public ArrayList<Thumbnail> getThumbnails() {
		return thumbnailList;
	}

	/**
	 * The swap runs while holding the old trip's write lock, so it waits for a reader such as
	 * setupTripMedia to release it; previousTrip keeps the old reference so the unlock goes to the
	 * trip that was locked.
	 */
	public void setTrip(Trip trip) {
		if (this.trip != null){
			Trip previousTrip = null;
			this.trip.writeLock();
			try{
				previousTrip = this.trip;
				this.trip = trip;
			}finally{
				previousTrip.writeUnlock();
			}
		} else {
			this.trip = trip;
		}
	}
    
	public void setMediaContainer(LinearLayout mediaContainer) {
		this.mediaContainer = mediaContainer;
	}
	
	/**
	 * mediaCount must go back to 0, or row breaks and the "show more" threshold would continue
	 * from the old grid.
	 */
	private void refreshTripMedia() {
		mediaCount = 0;
		mediaContainer.removeAllViews();
		moreContainer.removeAllViews();
		setupTripMedia();
	}
	
	private void setupTripMedia() {
		if((trip == null) || (mediaContainer == null)) return;
		// Each build gets a fresh first row and more container; the container is only attached
		// once mediaCount reaches maxInitialMediaDisplayed.
		row = new LinearLayout(mActivity);
		mediaContainer.addView(row);
		moreContainer = new LinearLayout(mActivity);
		
		// The id returned here is handed back to readUnlock in the finally block, so the lock is
		// released even if building views throws.
		int id = trip.readLock();
		try{
			// Trips with id -1 or flag 15 set take the download branch; other trips skip points
			// with id -1 and only show media already known locally.
			if (trip.getId() == -1 || trip.getFlag(15) == true) {
				int tripSize = trip.getPoints().size();
				int downloadCount = 0;
				for (int i = 0; i < tripSize; i++) {		
					// downloadCount counts every point with media, not only downloads, so by
					// default only the first 30 media points are shown.
					if(downloadCount >= maxDownloadedMediaDisplayed) break;
					final PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(i);
					if (point.getMedia() != null) {
						downloadCount++;
						if (point.getMedia().getType().equals(
								Media.TYPE_PHOTO)) {
							if (point.getMedia().getFilename() == null) {
								// No cell is added here; it appears only when the
								// THUMBNAIL_DOWNLOADED message reaches mediaHandler.
								getMedia(point.getMedia(), true);
							} else {
								setupViewerClick(setupThumbnail(point.getMedia(), null), point);
							}
						} else { // other type
							// Non-photo media always get a cell whose tap fetches the full media.
							ImageView other = setupThumbnail(point.getMedia(),
									null);
							setupMediaDownload(point.getMedia(), other);
						}
					}
				}
			} else {
				int tripSize = trip.getPoints().size();
				for (int i = 0; i < tripSize; i++) {
					final PointOfInterest point = (PointOfInterest) trip
							.getPoints().elementAt(i);
					if (point.getId() == -1)
						continue;
					if (point.getMedia() != null) {
						ImageView iv = setupThumbnail(point.getMedia(), null);
	
						if (point.getMedia().getFilename() == null) {
							setupMediaDownload(point.getMedia(), iv);
						} else {
							setupViewerClick(iv, point);
						}
	
					}
				}
	
				// Placeholders pad the last row and are counted in mediaCount; the loop adds the
				// cells missing from the last row, so 7 items at 3 per row add 2 blanks and end at 9.
				int temp = (mediaPerRow - mediaCount % mediaPerRow) % mediaPerRow;
				for (; temp > 0; temp--) {
					setupThumbnail(null, null);
				}
			}
		}finally{
			trip.readUnlock(id);
		}
	}
	
	public
	void setMediaPerRow(int mediaPerRow) {
		this.mediaPerRow = mediaPerRow;
	}
	
	public
	void setMaxInitialMediaDisplayed(int maxInitialMediaDisplayed) {
		this.maxInitialMediaDisplayed = maxInitialMediaDisplayed;
	}
	
	public
	void setMaxDownloadedMediaDisplayed(int maxDownloadedMediaDisplayed) {
		this.maxDownloadedMediaDisplayed = maxDownloadedMediaDisplayed;
	}

	public
	void setThumbnailSize(String size) {
		this.thumbnailSize = size;
	}
	
	/**
	 * A tap on the thumbnail opens the point's media in the activity's viewer.
	 */
	private void setupViewerClick(ImageView thumbnail, final PointOfInterest point) {
		thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					((IMediaViewer) mActivity).viewMedia(
							point, trip.getId());
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A null media gives an empty placeholder cell. A null bitmap makes it load the thumbnail
	 * through MediaManager. A failed load still adds the empty ImageView, so the cell counts and
	 * the grid stays aligned.
	 */
	private ImageView setupThumbnail(Media media, Bitmap data) {
		ImageView iv;
		mediaCount++;
		float size = (int)(MediaManager.getPredefinedImageSizeForDisplay(mActivity, thumbnailSize));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(10, 10, 10, 10);
		lp.height = lp.width = (int)size; 
		iv = new ImageView(mActivity);
		
		try{
			if (media != null && data == null) {
				data = MediaManager.getThumbnail(mActivity, media, size);
			}
			if (data != null) {
				iv.setScaleType(ImageView.ScaleType.CENTER); 
				iv.setImageBitmap(data);
			}
		}
		catch (OutOfMemoryError e) {
			
		}catch(Exception ex){
			Debug.e(ex);
		}
		
		/**
		 * Thumbnails to display
		 */
		row.addView(iv, lp);
		// The cell that reaches the limit (the 6th by default) creates a hidden "show more" text
		// and a hidden more container below the visible rows. The next cell shows the text, and
		// tapping it swaps the text for the container.
		if (mediaCount == maxInitialMediaDisplayed) {
			moreContainer.setOrientation(LinearLayout.VERTICAL);
			moreContainer.setVisibility(View.GONE);
			moreText = new TextView(mActivity);
			LinearLayout.LayoutParams lpmore = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lpmore.setMargins(0, 0, 0, 5);
			moreText.setVisibility(View.GONE);
			
			moreText.setGravity(Gravity.CENTER_HORIZONTAL);
			moreText.setText(R.string.show_more);
			moreText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					moreText.setVisibility(View.GONE);
					moreContainer.setVisibility(View.VISIBLE);
				}
			});
			mediaContainer.addView(moreText, lpmore);
			mediaContainer.addView(moreContainer);
		}
		if (mediaCount > maxInitialMediaDisplayed) {
			if (moreText != null && moreText.getVisibility() == View.GONE)
				moreText.setVisibility(View.VISIBLE);
		}
		// With 3 per row and a limit of 6, the rows started after cells 3 and 6 go to
		// mediaContainer and moreContainer, so cell 7 lands in the hidden part.
		if (mediaCount % mediaPerRow == 0) {
			row = new LinearLayout(mActivity);
			if (mediaCount >= maxInitialMediaDisplayed) {
				moreContainer.addView(row);
			} else {
				mediaContainer.addView(row);
			}
		}
		return iv;
	}
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
	 * so REST callbacks reach the views through this queue.
	 */
	private Handler mediaHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == ERROR)
			{
				String errorMessage = null;
					
				// A WelvavexException supplies its own text; anything else shows the generic
				// network error.
				if(msg.obj != null && msg.obj instanceof WelvavexException)
					errorMessage = ((WelvavexException)msg.obj).getMessage();
				else
					errorMessage = mActivity.getString(R.string.networkUnexpectedError);
				
				mActivity.dismissProgressDialog();
				mActivity.showToast(errorMessage);
			}
			
			else if (msg.what == MEDIA_DOWNLOADED) {
				
				// A cancelled download is dropped without saving; the progress dialog was already
				// closed by the cancel.
				if(cancelled)
					return;
				
				mActivity.dismissProgressDialog();
				
				try{
					Media m = (Media)msg.obj;
					byte[] data = msg.getData().getByteArray("data");

					Uri savedUri = MediaManager.saveMediaData(mActivity, m, data);
					// Save trip to persist Media updates
					TripManager.getInstance().saveTrip(trip);
					// Rebuilding lets the point, which should now have a saved file, get a viewer
					// tap instead of a download tap.
					refreshTripMedia();
					MediaManager.launchMediaViewer(mActivity, m, savedUri);
				}
				catch(Exception ex){
					ex.printStackTrace();
					mActivity.showToast(R.string.error_download_media);
				}
				finally{
					System.gc();
				}
			}
			else if(msg.what == THUMBNAIL_DOWNLOADED){
				Media media = (Media)msg.obj;
				byte[] data = msg.getData().getByteArray("data");
				Thumbnail thumb = new Thumbnail();
				thumb.media = media;
				thumb.data = data;
				// The bytes are kept before decoding, so the list holds them even if decoding runs
				// out of memory.
				thumbnailList.add(thumb);				
				
				try {
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					ImageView iv = setupThumbnail(media, bmp);
					setupMediaDownload(media, iv);
				}
				catch (OutOfMemoryError e) {
					return;
				}		
			}
		}
	};
	
	protected
	void setupMediaDownload (final Media media, ImageView iv) {
		// Each tap resets cancelled, shows a cancelable progress dialog, then requests the full
		// media.
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelled = false;
				mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener(){

					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
					
				}, false);
				getMedia(media, false);
			}					
		});
	}
	
	// Downloads the media, or its thumbnail, from the server
    protected
    void getMedia(final Media media, final boolean thumbnail) {
		// Both callbacks only post messages, so all view work happens in mediaHandler, whatever
		// thread calls them.
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				Message msg = new Message();
				msg.what = thumbnail ? THUMBNAIL_DOWNLOADED : MEDIA_DOWNLOADED;
				msg.obj = media;
				Bundle data = new Bundle();
				data.putByteArray("data", ((GetMedia) method).getData());
				msg.setData(data);
				mediaHandler.sendMessage(msg);
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod method,
					Exception exception) {
				Message msg = new Message();
				msg.what = ERROR;
				msg.obj = exception;
				mediaHandler.sendMessage(msg);
			} 
		};

		// Thumbnails use the configured thumbnailSize; full media is always requested as
		// Size640x480.
		GetMedia getMediaTask = new GetMedia(successFailureListener, media
				.getServerId(), media.getType(),
				thumbnail ? thumbnailSize : "Size640x480");
		
        getMediaTask.execute();
	}
	
	protected
	Bitmap scaleThumbnail(Bitmap bitmap, int size){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float sx = size;
		float sy = size;
		
		Matrix matrix = new Matrix();
		matrix.postScale(sx/width,sy/height);
		
		Bitmap thumbnail = null;
		try{
			thumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		catch (OutOfMemoryError e) {
			System.gc();
			thumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		return thumbnail;
						
	}
}
