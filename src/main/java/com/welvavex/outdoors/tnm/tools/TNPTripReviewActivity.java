/*
 * Trip review screen that behaves like TripReviewActivity but shows a TripReviewFragment as its
 * details fragment.
 */
package com.welvavex.outdoors.tnm.tools;

import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.outdoors.backpacker.android.TripReviewActivity;
import com.welvavex.outdoors.tnm.android.fragments.TripReviewFragment;

public class TNPTripReviewActivity extends TripReviewActivity {

  @Override
  protected TripDetailsFragment getDetailsFragment() {
    return new TripReviewFragment();
  }  
  
}
