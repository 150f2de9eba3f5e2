/*
 * Network helper that reports a connection only when the connectivity service exists and its
 * active network says it is connected.
 */
package com.welvavex.outdoors.tnm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

  /**
   * True when a data connection is up.
   */
  public static boolean isNetworkConnAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service and no active network both end in false.
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
