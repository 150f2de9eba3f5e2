package com.welvavex.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

/**
 * Base fragment with the same receiver bookkeeping and analytics label as WelvavexBaseActivity; the
 * host must be a WelvavexBaseActivity.
 */
public class WelvavexFragment extends Fragment {

	protected WelvavexBaseActivity mActivity;
	private View mRootView;
  // - BroadcastReceiver Stuff
  private ArrayList<BroadcastReceiver> broadcastReceivers = new ArrayList<>(); 
  private ArrayList<String> broadcastReceiverActions = new ArrayList<>();
  private ArrayList<BroadcastReceiver> localBroadcastReceivers = new ArrayList<>();
  private ArrayList<String> localBroadcastReceiverActions = new ArrayList<>();

  @Override
  public void onStart() {
    super.onStart();
    // Only an event hit labelled with the view name is sent; there is no automatic screen
    // tracking.
    if (hasViewNameForGoogleAnalytics()) {
      getBaseApplication().getTracker()
          .send(new HitBuilders.EventBuilder().setLabel(getViewNameForGoogleAnalytics()).build());
    }
  }

  /**
   * Can be overriden to provide a unique string for Google Anayltics to report
   * views
   * 
   * @return
   */
  protected String getViewNameForGoogleAnalytics() {
    return null;
  }

  private boolean hasViewNameForGoogleAnalytics() {
    return (null == getViewNameForGoogleAnalytics() || getViewNameForGoogleAnalytics()
        .length() <= 0) ? false : true;
  }

	protected WelvavexBaseApplication getBaseApplication() {
		// mActivity is set in onCreate, so calling this earlier throws NullPointerException.
		return (WelvavexBaseApplication) mActivity.getApplication();
	}

	public View findViewById(int id) {
		// Valid only after onViewCreated has stored the root view.
		return mRootView.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A host activity that is not a WelvavexBaseActivity throws ClassCastException here.
		mActivity = (WelvavexBaseActivity) getActivity();
	}

	@Override
	public void onDestroy() {
	  // unregister for broadcasts
    for (BroadcastReceiver broadcastReceiver : broadcastReceivers) {
      if (broadcastReceiver != null) {
        mActivity.unregisterReceiver(broadcastReceiver);
      }
    }
    broadcastReceiverActions.clear();
    broadcastReceivers.clear();
    unregisterLocalBroadcastReceivers();
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRootView = view;
	}

	public void updateFragment() {

	}
	protected void broadcastReceived(Context context, String action, Intent intent) {

  }
	/**
	 * Must be called before doing anything on an activity
	 * @return true if activity can be updated and false otherwise
	 * 
	 */
	public boolean canUpdateUI() {
		if (!isRemoving()&&mActivity!=null && !mActivity.isFinishing()) {
			// isDestroyed exists only from API 17; older versions rely on isFinishing alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (mActivity.isDestroyed()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

  public void registerForBroadcast(final String broadcastString) {
    // Duplicates are ignored; the receiver is registered on the host activity, not the fragment.
    if (!broadcastReceiverActions.contains(broadcastString)) {
      broadcastReceiverActions.add(broadcastString);
      BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          broadcastReceived(context, intent.getAction(), intent);
        }
      };
      mActivity.registerReceiver(broadcastReceiver, new IntentFilter(broadcastString));
      broadcastReceivers.add(broadcastReceiver);
    }
  }

  /**
   * Register to be notified when a local broadcast is posted. The broadcastReceived method will be
   * called when a broadcast is received
   *
   * @param broadcastString
   */
  protected void registerForLocalBroadcast(final String broadcastString) {
    if (!localBroadcastReceiverActions.contains(broadcastString)) {
      localBroadcastReceiverActions.add(broadcastString);
      BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          broadcastReceived(context, intent.getAction(), intent);
        }
      };
      IntentFilter intentFilter = new IntentFilter(broadcastString);
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
      localBroadcastReceivers.add(broadcastReceiver);
    }
  }

  protected void unregisterLocalBroadcastReceivers() {
    for (BroadcastReceiver broadcastReceiver : localBroadcastReceivers) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
    // Clearing the actions lets the same actions be registered again.
    localBroadcastReceiverActions.clear();
    localBroadcastReceivers.clear();
  }

}
