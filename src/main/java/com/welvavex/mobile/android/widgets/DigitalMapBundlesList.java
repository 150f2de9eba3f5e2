/*
 * A vertical widget that shows a progress bar above a list of map sets. A background thread builds
 * the list by merging entries of DigitalMapBundlesManager.userMapSets that share a product id or
 * place code, then sorts the result and posts it to a Handler tied to this view. The handler
 * creates or refills an ArrayAdapter whose rows show access state, a summary of map types and zoom
 * ranges, and a renew or login button. Tapping a row opens the item-click listener when access is
 * full, otherwise a dialog explaining what is missing. The completion listener fires after each
 * update that arrives while no sync is running.
 */
package com.welvavex.mobile.android.widgets;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DigitalMapBundlesList extends WelvavexView {
	/**
	 * tracks if we are in the process of updating 
	 */
	private AtomicBoolean listUpdateInProgress = new AtomicBoolean(); 
	
	/**
	 * tracks if there was a new update request by another thread before the last update was complete
	 */
	private volatile boolean runAgain;

	/**
	 * Shown while an update is pending or a sync runs; the handler hides it once the manager
	 * reports no sync in progress.
	 */
	private View progressBarWLabel;

	/**
	 * Rows get click handling only if this is set before they are bound; the access dialog's OK
	 * button also calls it.
	 */
	private OnListItemClickedListener onListItemClickedListener;

	/**
	 * Called from the handler after every update that arrives while no sync runs, so it can fire
	 * more than once.
	 */
	private DMBListCompleteListener dmbListCompleteListener;

	/**
	 * Created when the field is initialised, so the Handler binds to the looper of the thread that
	 * constructs the view; worker results are handled on that thread.
	 */
	private final BundleListUpdateHandler listUpdateHander = new BundleListUpdateHandler(this); 
	
	private ListView digitalMapBundlesList;

	public interface OnListItemClickedListener {
        void onListItemClicked(MapSet mapset);
    }

	public interface DMBListCompleteListener {
		void onListComplete();
	}
	
	@Override
	protected int getLayout() {
		return -1;
	}

	public DigitalMapBundlesList(Context context, AttributeSet atrs) {
		super(context, atrs);
		setOrientation(LinearLayout.VERTICAL);
		setupViews();
	}

	public DigitalMapBundlesList(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setupViews();
	}

	/**
	 * Builds the message by appending text fragments to a base string, then shows it in a dialog
	 * whose OK button can still open the set.
	 */
	protected void showAccessProblemsDialog(final MapSet mapSet){
		String accessMsgBase = getString(R.string.dmb_access_msg);
		String accessMsgSD = getString(R.string.dmb_access_msg_sd);
		String accessMsgElite = getString(R.string.dmb_access_msg_elite);
		String accessMsgActivationKeyMissing = getString(R.string.dmb_access_activation_key_missing);
		String accessMsgLogin = getString(R.string.dmb_access_login);
		String accessMsgEliteExpired = getString(R.string.dmb_access_elite_expired);
		String accessMsgSDPlugin = getString(R.string.dmb_access_general_sd);
		String accessMsgDevice = getString(R.string.dmb_access_device);
		
		StringBuilder sb = new StringBuilder(accessMsgBase);
		if (DigitalMapBundlesManager.getInstance().hasMetadata()) {
			sb.append(accessMsgSD);
			if(!LoginManager.getInstance().isUserLoggedIn()) {
				sb.append(accessMsgLogin);
			}
    		sb.append(accessMsgActivationKeyMissing);
    		sb.append(accessMsgDevice);
    		if(DigitalMapBundlesManager.getInstance().hasActivationErrors()) {
    			sb.append(accessMsgSDPlugin);
    		}
		}
		// Example: user logged out, no partial access, Elite purchased and expired gives base +
		// elite + login + expired; reasonConnected keeps the elite text from being appended twice.
		if (!mapSet.hasPartialAccess()) {
			boolean reasonConnected = true;
		    // elite renewal check
		    if (!LoginManager.getInstance().isUserLoggedIn()) {
		    	sb.append(accessMsgElite);		
		        sb.append(accessMsgLogin);
		        reasonConnected = false;
		    }
		    if (PurchaseManager.getInstance().isPurchased("EliteSubscription")) {
		            // if the Elite subscription expired, we don't have access
		            if (PurchaseManager.getInstance().isEliteExpired(-1)) {
		            	if(reasonConnected) {
		            		sb.append(accessMsgElite);
		        		}
		                sb.append(accessMsgEliteExpired);

		            }
		        }
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Only sets with partial access are forwarded; sets with no access just close the
            	// dialog.
            	if (mapSet.hasPartialAccess()) {
            		onListItemClickedListener.onListItemClicked(mapSet);
            	}
           }
        });
        alert.setTitle(R.string.dmb_access_title);
        alert.setMessage(sb);
        alert.create().show();
	}
	
	private void setupViews() {
		
        // enable animations of adding and removing items
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			LayoutTransition lt = new LayoutTransition();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				lt.enableTransitionType(LayoutTransition.CHANGING);
			}
			this.setLayoutTransition(lt);
		}
		
		digitalMapBundlesList = new ListView(mActivity);
		progressBarWLabel = View.inflate(mActivity, R.layout.progress_bar, null);
		// The progress bar is added first, so in this vertical layout it sits above the list.
		addView(progressBarWLabel);
		addView(digitalMapBundlesList);
	}

	/**
	 * Before the first handler message there is no adapter, so only the progress bar is shown.
	 */
	@SuppressWarnings("unchecked")
	public void clearList() {		
		ArrayAdapter<MapSet> adapter = (ArrayAdapter<MapSet>) digitalMapBundlesList.getAdapter();
		if (adapter != null ) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		progressBarWLabel.setVisibility(View.VISIBLE);
	}

	
	public void addDigitalMapBundlesAsync() {
		// Only one worker builds this list at a time, and it posts to this list's handler. A call
		// made while one is running only sets runAgain, so the running worker does one more pass
		// instead of a second thread starting.
		if (!listUpdateInProgress.compareAndSet(false, true)) { //break out early if we are already in the process of updating the list
			// Shows progress because a newer result is now pending.
			progressBarWLabel.setVisibility(View.VISIBLE);
			runAgain = true;
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					//temp result containers used by this thread
					CopyOnWriteArrayList<MapSet> userMapSets;
					ArrayList<MapSet> tmpDisplayMapSets;
					
					do {
						// Cleared at the start of each pass, so a request that arrives during the
						// pass triggers one more pass.
						runAgain = false;
						// Re-read every pass so each pass sees the manager's latest list.
						userMapSets = DigitalMapBundlesManager.userMapSets;
						tmpDisplayMapSets = new ArrayList<MapSet>();
						MapSet current = null;
						boolean currentAdded = false;
						// current is the group being built and currentAdded says whether it is
						// already in the output. Example with ids A5, B5, C7, D5: A starts G5; B
						// expands G5; C flushes G5 and starts G7; for D, the inner loop finds G5
						// (if it reports id 5), flushes G7 and reopens G5, and D expands it. The
						// result is [G5, G7].
						for(int i = 0 ; i < userMapSets.size(); i++ ) {
							MapSet userMapSet = userMapSets.get(i);
							for(int  dms = 0; dms < tmpDisplayMapSets.size(); dms++ ) {
								MapSet displayMapSet = tmpDisplayMapSets.get(dms);
								if (userMapSet.getProductId() == displayMapSet.getProductId() ||  
										((userMapSet.getPlaceCode() != null) && userMapSet.getPlaceCode().equals(displayMapSet.getPlaceCode()))
									) {
									if (current != null && !currentAdded) {
										tmpDisplayMapSets.add(current);
									}
									current = displayMapSet;
									currentAdded = true;
								}
							}
							// The product-id match ignores -1, so sets without an id can only
							// merge by place code.
							if (current != null && userMapSet != null && 
									((userMapSet.getProductId() != -1 && userMapSet.getProductId() == current.getProductId()) 
											|| 
									 (userMapSet.getPlaceCode() != null && userMapSet.getPlaceCode().equals(current.getPlaceCode())))) {
								//similar sorted mapsets
								current.expand(userMapSet);
							} else {
								if (current != null && !currentAdded) {
									tmpDisplayMapSets.add(current);
								}
								current = MapSet.from(userMapSet);
								currentAdded = false;
							}
							// The last group is flushed here because no later iteration would add
							// it; an empty source list yields an empty result.
							if ( i == userMapSets.size()-1 && current != null && !currentAdded) {
								tmpDisplayMapSets.add(current);
							}
						}
						// Uses MapSet's natural ordering.
						Collections.sort(tmpDisplayMapSets);
						// Each pass sends a fresh list, which the handler then owns.
						listUpdateHander.sendMessage(Message.obtain(listUpdateHander , 0, tmpDisplayMapSets));
					} while (runAgain);
				} finally {
					// Runs even if merging throws, so later calls can start a new worker.
					listUpdateInProgress.set(false);
				}
			}
		}.start();
	}
	
	/**
	 * Holds the view only weakly, so queued messages do not keep it alive; messages arriving after
	 * it is collected are dropped.
	 */
	private static class BundleListUpdateHandler extends Handler {
		private final WeakReference<DigitalMapBundlesList> dmblWeakRef;
		
		public BundleListUpdateHandler(DigitalMapBundlesList dmbl) {
			dmblWeakRef = new WeakReference<DigitalMapBundlesList>(dmbl);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final DigitalMapBundlesList dmbl = dmblWeakRef.get();
			if (dmbl == null) {
				return;
			}
			// On the first message this list becomes the adapter's backing store, and getView
			// reads it by position. Later updates clear and refill the same list through the
			// adapter, keeping those reads in step.
			final ArrayList<MapSet> displayMapSets = (ArrayList<MapSet>)msg.obj;
			ListAdapter adapter = dmbl.digitalMapBundlesList.getAdapter();
			if (adapter == null) {
				// Resource id 0 is passed because getView inflates its own row layout.
				dmbl.digitalMapBundlesList.setAdapter(new ArrayAdapter<MapSet>(dmbl.mActivity, 0, displayMapSets) {					
					@Override
					public View getView(final int position, View view, ViewGroup parent) {
						// Reuses a recycled row when one is given; every branch below resets the
						// views it changes.
						if (view == null) {
							LayoutInflater li = (LayoutInflater) dmbl.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    				view = li.inflate(R.layout.list_item_digital_mapbundle, null);
						}
						
						final MapSet set = displayMapSets.get(position);
        				TextView name = (TextView) view.findViewById(R.id.bundle_name);
        				TextView summaryTextView = (TextView) view.findViewById(R.id.bundle_summary);
        				Button productButton = (Button)view.findViewById(R.id.productButton);
        				ImageView problemsImage = (ImageView) view.findViewById(R.id.problemsImage);
        				
        				ImageView imageView = (ImageView) view.findViewById(R.id.bundle_image);

        				name.setText(set.getName());
						final boolean dmbSyncInProgress = DigitalMapBundlesManager.getDmbSyncInProgress();
        				// During a sync the icon is half transparent (0x80 of 0xff), the summary
        				// is gray with no colour markup, and both buttons are hidden.
        				if (dmbSyncInProgress) {
							imageView.setAlpha(0x80);
							summaryTextView.setTextColor(dmbl.mActivity.getResources().getColor(android.R.color.darker_gray));
							summaryTextView.setText(dmbl.getMapSetSummaryText(set, false));

							productButton.setVisibility(View.GONE);
							problemsImage.setVisibility(View.GONE);
							
        				} else
        				if (set.hasFullAccess()) {
        					imageView.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(set.getPlaceType()));
        					imageView.setAlpha(0xff);
        					summaryTextView.setText(Html.fromHtml(dmbl.getMapSetSummaryText(set, true)));
        					problemsImage.setVisibility(View.GONE);
        					productButton.setVisibility(View.GONE);
        

        				} else {
        					android.graphics.drawable.Drawable bkgrd = dmbl.getResources().getDrawable(R.drawable.sync_error);
							// setBackground exists only from Jelly Bean, so older versions use
							// setBackgroundDrawable.
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								problemsImage.setBackgroundDrawable(bkgrd);
							} else {
								problemsImage.setBackground(bkgrd);
							}
			
        					problemsImage.setVisibility(View.VISIBLE);
        					
        					if (!set.hasPartialAccess()) {
        						imageView.setImageResource(PurchaseManager.getInstance().getProductTypeUnavailableIcon(set.getPlaceType()));
        					} else {
        						imageView.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(set.getPlaceType()));
        					}
        					imageView.setAlpha(0xff);
        					summaryTextView.setText(Html.fromHtml(dmbl.getMapSetSummaryText(set, true)));

        					// A renew button appears only for a logged-in, non-Elite user whose
        					// app is not the TNP build and was not installed from the Amazon
        					// Appstore.
        					if (!dmbl.mActivity.isTNPApp() && LoginManager.getInstance().isUserLoggedIn() && !PurchaseManager.getInstance().isElite() && !((TrackingBaseActivity)dmbl.mActivity).isAppInstalledFromAmazonAppStore()) {
        						productButton.setVisibility(View.VISIBLE);
        						productButton.setText(R.string.renew);
        						productButton.setOnClickListener(new View.OnClickListener() {
            						@Override
            						public void onClick(View v) {
            							dmbl.mActivity.getOutdoorsApplication().showUpgradeActivity(dmbl.mActivity);        							
            						}
            					});
        					} else if (!LoginManager.getInstance().isUserLoggedIn()) {
        						productButton.setVisibility(View.VISIBLE);
        						productButton.setText(R.string.login);
        						productButton.setOnClickListener(new View.OnClickListener() {
            						@Override
            						public void onClick(View v) {
            			            	LoginManager.getInstance().login(dmbl.mActivity, false, getClass().getName());           							
            						}
            					});
        					} else {
        						productButton.setVisibility(View.GONE);
        					}
        				}
        				
        				LinearLayout dmbLayout = (LinearLayout) view.findViewById(R.id.dmb_layout);
        				//alternate light and dark background colors
        				if (position % 2 == 0) {
        					dmbLayout.setBackgroundResource( R.drawable.list_item_background_light);
        				} else {
        					dmbLayout.setBackgroundResource( R.drawable.list_item_background_dark);
        				}
        				
        				if (dmbl.onListItemClickedListener != null) {
        					view.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							// The sync flag was captured when the row was bound, so the
        							// row keeps showing the toast until it is rebound after the
        							// sync.
        							if(!dmbSyncInProgress){
            							if(set.hasFullAccess()) {
            								dmbl.onListItemClickedListener.onListItemClicked(set);
            							}
            							else{
            								dmbl.showAccessProblemsDialog(set);
            							}
        							}else {
        								Toast.makeText(dmbl.mActivity, R.string.loading_maps, Toast.LENGTH_SHORT).show();
        							}
        						}
        					});	
        				}
        				return view;
					}
				});
			} else {
				final ArrayAdapter<MapSet> aa =  (ArrayAdapter<MapSet>)adapter;
				// Replaces the contents in place instead of setting a new adapter, which keeps the
				// existing getView closure valid.
				aa.clear();
				for(MapSet mapSet : displayMapSets) {
					aa.add(mapSet);
				}
				aa.notifyDataSetChanged();
			}
			// Sync state is read again here, so the progress bar stays visible while a sync
			// continues, even after results arrive.
			final boolean syncInProgress = DigitalMapBundlesManager.getDmbSyncInProgress();
			dmbl.progressBarWLabel.setVisibility(syncInProgress ? View.VISIBLE : View.GONE);
			if (!syncInProgress && dmbl.dmbListCompleteListener != null) {
				dmbl.dmbListCompleteListener.onListComplete();
			}
		}
	}

	/**
	 * contruct the primary read only text to display on the list item
	 */
	private String getMapSetSummaryText(final MapSet set, final boolean underlineMissingAccess) {
		// Builds a comma-separated "name min-max" entry for each map type, reading the type,
		// minimum-zoom and maximum-zoom arrays by the same index.
		StringBuffer sb = new StringBuffer();
		char[] mapTypes = set.getMapTypes();
		int[] minZoom = set.getMinZoomLevels();
		int[] maxZoom = set.getMaxZoomLevels();
 
		for (int i = 0; i < mapTypes.length; i++){
		    String mapText =  ((OutdoorsApplication)mActivity.getApplicationContext()).getMapTypeNameUserFriendly(mapTypes[i]) + " " + 
		    		minZoom[i] + "-" + maxZoom[i] ;
			
		    if (mapTypes[i] == 'u') {
		    	// Type 'u' also shows the year of the set's last modification, e.g. "name 8-15
		    	// (year)".
		    	mapText += " (" + DateFormat.format("yyyy", new Date(set.getLastModified())) + ")";
		    }
		    if (underlineMissingAccess) {
		    	String colorStr;
			    if (set.hasAccessRightForMapType(mapTypes[i])) {
			    	// toHexString of an ARGB colour such as 0xFF336699 gives "ff336699";
			    	// substring(2) drops the alpha byte, leaving "336699" for the HTML font tag.
			    	colorStr = Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2);
			    } else {
			    	colorStr = Integer.toHexString(mActivity.getResources().getColor(R.color.WarningTextColor)).substring(2);
			    }
			    sb.append("<font color=\"#").append(colorStr).append("\">");
		    }
			sb.append(mapText);
			
			if(underlineMissingAccess) {
				sb.append("</font>");
			}
			if(i != mapTypes.length -1) {
		    	// add a comma
                sb.append(", ");
		    }
		}
		// Sets with no map types show only "valid for" and the year of the last modification.
		if (mapTypes.length == 0) {
			if(underlineMissingAccess) {
				sb.append("<font color=\"#").append(Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2)).append("\">");			
        	}
			sb.append(getString(R.string.valid_for) + " " + DateFormat.format("yyyy", new Date(set.getLastModified())));
			if(underlineMissingAccess) {
				sb.append("</font>");			
			}
		}
		return sb.toString();
	}

	/**
	 * Set this before rows are bound, or those rows will not respond to taps.
	 */
	public void setOnListItemClickedListener(
			OnListItemClickedListener onListItemClickedListener) {
		this.onListItemClickedListener = onListItemClickedListener;
	}
	/**
	 * Called from the handler on the main thread after each update made while no sync is running.
	 */
	public void setDMBListCompleteListener(DMBListCompleteListener dmbListCompleteListener) {
		this.dmbListCompleteListener = dmbListCompleteListener;
	}

}
