/*
 * Shows platinum coverage for one state: a coverage image, a title and the list of covered
 * counties. Nothing is loaded by the constructors, so setupView must be called with the place code
 * and id once the view exists. The place code is turned into a state code, which names both the
 * cached image file and the download. The county list comes from an asynchronous GetPlatCounties
 * call whose result is posted onto the UI thread.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetPlatCounties;

public class PlatCoverageView extends WelvavexView {
    
    public PlatCoverageView(Context context) {
        super(context);
    }
    
    public PlatCoverageView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    
    public void setupView(String placeCode, int placeId) {
        ImageView image = (ImageView)findViewById(R.id.image);
        // Unlike ElitePlatinumPurchaseView, there is no null check on stateCode before the
        // filename and download are built.
        String stateCode = PlacesManager.getInstance().getStateCodeByStateName(placeCode);
        String imageUrl = "https://cdn.example/states/platcoverage/" + stateCode + ".png";
        // A null listener means no callback runs after the image loads.
        new ImageCacheTask(mActivity, stateCode + ".png", image, null).execute(imageUrl);
        
        ((TextView)findViewById(R.id.title)).setText(
                String.format(getString(R.string.off_the_grid_maps_platinum_coverage), stateCode));
        
        // Kept in a final local so the anonymous callback can reach it.
        final TextView countyList = (TextView)findViewById(R.id.county_list);
        new GetPlatCounties(new RestAPISuccessFailureListener() {
            
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethodCall) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String platCounties = ((GetPlatCounties)successfulMethodCall).getPlatCounties();
                            // The raw comma-separated string is shown as is, without splitting or
                            // counting.
                            countyList.setText(platCounties);
                        }catch(Exception e) {
                            //If any errors occurred while setting the values we will just not display anything 
                        }
                    }
                });
            }
            
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethodCall, Exception ex) { }
            
        }, placeId).execute();
    }
    
    @Override
    protected int getLayout() {
        return R.layout.plat_coverage;
    }
    
}
