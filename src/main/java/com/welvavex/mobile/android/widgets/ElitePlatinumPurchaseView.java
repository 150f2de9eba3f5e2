/*
 * Builds a purchase screen for one place that offers the Elite monthly subscription and Platinum
 * as either a full purchase or an upgrade. Both constructors run setupView, which wires the
 * buttons, shows default prices and asks PurchaseManager for store prices that overwrite the price
 * fields when they arrive. show records the place and calls updateViews, which picks the visible
 * sections from elite status, login state, platinum availability and upgrade eligibility.
 * updateViews also starts image and county-list loads that write back on the UI thread. The view
 * stays GONE until updateViews finishes, so show must be called before anything appears.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.PlatCoverageActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.Inventory;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SkuDetails;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetPlatCounties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ElitePlatinumPurchaseView extends WelvavexView {
    
    /**
     * Dollar prices used for the button labels and passed to makePurchase until the SKU listener
     * replaces them with store prices. Labels are built as "$" plus the double, so 39.99 shows as
     * "$39.99".
     */
    double priceEliteMonthly = 2.99;
    double pricePlatUpgrade = 19.99;
    double pricePlatFull = 39.99;
    
    /**
     * Set only by show and read by updateViews, purchasePlatinum and the coverage click listener;
     * placeId stays 0 and the strings stay null until show runs.
     */
    int placeId;
    String placeCode;
    String placeName;
    
    /**
     * Looked up once in setupView, then shown or hidden by each updateViews call.
     */
    View loginBanner;
    
    public ElitePlatinumPurchaseView(Context context) {
        super(context);
        setupView();
    }
    
    public ElitePlatinumPurchaseView(Context context, AttributeSet attr) {
        super(context, attr);
        setupView();
    }
    
    /**
     * The findViewById results here are dereferenced straight away, so the layout must already be
     * in the view hierarchy when the super constructor returns.
     */
    protected void setupView() {
        // Hidden until updateViews has filled in every section and sets it VISIBLE.
        setVisibility(View.GONE);
        
        loginBanner = findViewById(R.id.login_banner);
        loginBanner.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerDark));
        
        // Each SKU price string loses its first character and is parsed, so "$39.99" becomes
        // 39.99. Any exception stops the remaining SKUs from being applied, and those keep their
        // earlier values.
        SuccessFailListener skuListener = new SuccessFailListener() {
            @Override
            public void success(Object successfulItem) {
                try {
                    Inventory inventory = (Inventory) successfulItem;
                    
                    // The renew and full buttons share one SKU price because both call
                    // purchasePlatinum(false).
                    SkuDetails sku = inventory.getSkuDetails("platfull");
                    if(sku != null) {
                        // The parsed value is what purchasePlatinum later passes to makePurchase,
                        // while the button shows the store's own string unchanged.
                        pricePlatFull = Double.parseDouble(sku.getPrice().substring(1)); // takes "$" off the front
                        
                        // use the price from the sku for the buttons
                        ((Button)findViewById(R.id.button_platinum_renew)).setText(sku.getPrice());
                        ((Button)findViewById(R.id.button_platinum_full)).setText(sku.getPrice());
                    }
                    
                    SkuDetails upgrade = inventory.getSkuDetails("platupgrade");
                    if(upgrade != null) {
                        pricePlatUpgrade = Double.parseDouble(upgrade.getPrice().substring(1)); // takes "$" off the front
                        
                        // use the price from the sku for the buttons
                        ((Button)findViewById(R.id.button_platinum_upgrade)).setText(upgrade.getPrice());
                    }
                    
                    // The elite price goes into the subtext format string rather than onto a
                    // button, because the join button opens the upgrade activity instead of buying
                    // here.
                    SkuDetails elite = inventory.getSkuDetails("elitemonthly2");
                    if(elite != null) {
                        priceEliteMonthly = Double.parseDouble(elite.getPrice().substring(1)); // takes "$" off the front
                        
                        ((TextView)findViewById(R.id.elite_subtext)).setText(
                                String.format(getString(R.string.off_the_grid_maps_elite_subtext_price), 
                                elite.getPrice()));
                    }
                    
                } catch(Exception e) {
                    // Any SKU already applied before the exception keeps its new price and label.
                    e.printStackTrace();
                }
            }
            
            @Override
            public void failure(Object failedItem, String reason) {
                // On failure the buttons keep the default "$" labels set in setupView.
                Debug.debugWrite("getSkuDetails failed: " + reason);
            }
        };
        
        ((Button)findViewById(R.id.button_join_elite)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Elite is bought through the application's upgrade activity, not through
                // purchasePlatinum.
                mActivity.getOutdoorsApplication().showUpgradeActivity(mActivity);
            }
        });
        
        // Full and renew share this listener because both buy the full platinum product; only the
        // upgrade button passes true.
        OnClickListener purchasePlatClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasePlatinum(false);
            }
        };
        ((Button)findViewById(R.id.button_platinum_full)).setOnClickListener(purchasePlatClick);
        ((Button)findViewById(R.id.button_platinum_renew)).setOnClickListener(purchasePlatClick);
        
        ((Button)findViewById(R.id.button_platinum_upgrade)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasePlatinum(true);
            }
        });
        
        ((Button)findViewById(R.id.button_platinum_renew)).setText("$"+pricePlatFull);
        ((Button)findViewById(R.id.button_platinum_full)).setText("$"+pricePlatFull);
        ((Button)findViewById(R.id.button_platinum_upgrade)).setText("$"+pricePlatUpgrade);
        
        ((TextView)findViewById(R.id.elite_subtext)).setText(getString(R.string.off_the_grid_maps_elite_subtext));
        
        // The same listener handles both requests, so a SKU present in both responses ends up with
        // whichever result arrives last.
        PurchaseManager.getInstance().getSkuDetails(skuListener, false);
        PurchaseManager.getInstance().getSkuDetails(skuListener, true);
    }
    
    @Override
    protected int getLayout() {
        return R.layout.elite_platinum_purchase;
    }
    
    /**
     * The fields must be set before updateViews because it and the listeners it creates read them.
     * Calling show again repopulates the view for another place.
     */
    public void show(int placeId, String placeCode, String placeName) {
        this.placeId = placeId;
        this.placeCode = placeCode;
        this.placeName = placeName;
        
        updateViews();
    }
    
    /**
     * Safe to call repeatedly: the county list and both coverage images are cleared before the
     * reloads, so data from a previous place is not left on screen. Elite users see the platinum
     * section, and non-elite users see the elite section plus elite-platinum when it is available.
     */
    public void updateViews() {
        boolean userIsElite = PurchaseManager.getInstance().isElite();
        
        // The login prompt appears only for users who are neither elite nor logged in.
        if(userIsElite || LoginManager.getInstance().isUserLoggedIn()) {
            loginBanner.setVisibility(View.GONE);
        } else {
            ((TextView)loginBanner.findViewById(R.id.title)).setText(R.string.already_a_member);
            
            ((ImageButton)loginBanner.findViewById(R.id.button)).setImageResource(R.drawable.button_otg_login);
            ((ImageButton)loginBanner.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last argument tags the login call with this view as its source.
                    LoginManager.getInstance().login(mActivity, true, "ElitePlatinumPurchaseView");
                }
            });
            
            loginBanner.setVisibility(View.VISIBLE);
        }
        
        // maps
        ((ImageView)findViewById(R.id.image_map)).setImageResource(userIsElite ? 
                R.drawable.image_map_plat : R.drawable.image_map);
        
        ((TextView)findViewById(R.id.maps_title)).setText(placeName + " " + 
                (userIsElite ? getString(R.string.private_land_maps) : getString(R.string.off_the_grid_maps)));
        
        // elite
        // hide purchase if the user is elite
        findViewById(R.id.elite_purchase).setVisibility(userIsElite ? View.GONE : View.VISIBLE);
        
        ((TextView)findViewById(R.id.elite_summary)).setText(
                String.format(getString(R.string.off_the_grid_maps_elite_summary), placeName));
        
        // Builds an indented list of map types, each entry starting with a newline and two tabs.
        // The county entry is always present, and the others are added only when the place has
        // children of that type. For example, a place with only Wilderness children yields two
        // entries: the county string, then the wilderness string.
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("\t");
        builder.append("\t");
        builder.append(getString(R.string.off_the_grid_maps_county));
        
        if(PlacesManager.getInstance().hasChildPlaces(placeId,"NationalPark")) {
            builder.append("\n");
            builder.append("\t");
            builder.append("\t");
            builder.append(getString(R.string.off_the_grid_maps_national_park));
        }
        
        if(PlacesManager.getInstance().hasChildPlaces(placeId,"Wilderness")) {
            builder.append("\n");
            builder.append("\t");
            builder.append("\t");
            builder.append(getString(R.string.off_the_grid_maps_wilderness));
        }
        
        if(PlacesManager.getInstance().hasChildPlaces(placeId,"GameManagementUnit")) {
            builder.append("\n");
            builder.append("\t");
            builder.append("\t");
            builder.append(getString(R.string.off_the_grid_maps_hunt_unit));
        }
        
        ((TextView)findViewById(R.id.elite_description)).setText(
                String.format(getString(R.string.off_the_grid_maps_elite), builder.toString()));
        
        // elite platinum
        // hide elite platinum if the user is already elite or if platinum isn't available
        findViewById(R.id.elite_platinum_purchase).setVisibility((userIsElite ||
                !PlacesManager.getInstance().isPlatinumAvailable(placeCode)) ? View.GONE : View.VISIBLE);
        
        ((TextView)findViewById(R.id.elite_platinum_title)).setText(
                String.format(getString(R.string.off_the_grid_maps_elite_platinum_title), placeName));
        
        ((TextView)findViewById(R.id.platinum_coverage)).setText(
                String.format(getString(R.string.off_the_grid_maps_platinum_coverage), placeName));
        
        // platinum
        // hide platinum if the user isn't elite
        findViewById(R.id.platinum_purchase).setVisibility(userIsElite ? View.VISIBLE : View.GONE);
        
        ((TextView)findViewById(R.id.platinum_subtext)).setText(
                String.format(getString(R.string.off_the_grid_maps_platinum_title), placeName));
        
        // The same GameManagementUnit check as above picks which platinum summary text to show.
        if(PlacesManager.getInstance().hasChildPlaces(placeId, "GameManagementUnit")) {
            ((TextView)findViewById(R.id.platinum_summary)).setText(
                    String.format(getString(R.string.off_the_grid_maps_platinum_summary_gmu), placeName));
        } else {
            ((TextView)findViewById(R.id.platinum_summary)).setText(
                    String.format(getString(R.string.off_the_grid_maps_platinum_summary), placeName));
        }
        
        ((TextView)findViewById(R.id.county_list)).setText(null);
        ((ImageButton)findViewById(R.id.image_plat_coverage)).setBackgroundDrawable(null);
        ((ImageButton)findViewById(R.id.image_plat_coverage2)).setBackgroundDrawable(null);
        
        // The listener reads placeCode and placeId when clicked, not when created, so after a
        // later show it opens coverage for the newest place.
        OnClickListener showCoverageClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showPlatCoverage = new Intent(mActivity, PlatCoverageActivity.class);
                showPlatCoverage.putExtra("extra_place_code", placeCode);
                showPlatCoverage.putExtra("extra_place_id", placeId);
                mActivity.startActivity(showPlatCoverage);
            }
        };
        
        ((ImageButton)findViewById(R.id.image_plat_coverage)).setOnClickListener(showCoverageClick);
        ((ImageButton)findViewById(R.id.image_plat_coverage2)).setOnClickListener(showCoverageClick);
        
        // placeCode is looked up as a state name. When no state code is found, no image load
        // starts and both coverage images stay cleared.
        String stateCode = PlacesManager.getInstance().getStateCodeByStateName(placeCode);
        if(stateCode != null) {
            String imageUrl = "https://cdn.example/states/platcoverage/" + stateCode + ".png";
            // The task gets the state-code filename and image_plat_coverage. Its success callback
            // sets image_plat_coverage2's background from the returned file, and a failure leaves
            // that second image cleared.
            new ImageCacheTask(mActivity, stateCode + ".png", (ImageButton)findViewById(R.id.image_plat_coverage),
                    new SuccessFailListener() {
                        
                        @Override
                        public void success(final Object successfulItem) {
                            // The background change is posted to the UI thread, because Android
                            // views must be changed on that thread.
                            mActivity.runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    ((ImageButton)findViewById(R.id.image_plat_coverage2))
                                            .setBackgroundDrawable(new BitmapDrawable(getResources(), 
                                                    BitmapFactory.decodeFile(((File)successfulItem).getAbsolutePath())));
                                    
                                }
                            });
                        }
                        
                        @Override
                        public void failure(Object failedItem, String reason) { }
                        
                    }).execute(imageUrl);
            
        }
        
        ((TextView)findViewById(R.id.elite_platinum_summary)).setText(getString(R.string.off_the_grid_maps_elite_platinum_summary));
        
        // Until this call succeeds, the summary shows the generic text set just above. On success
        // the county count goes into the summary and the raw list into county_list.
        // StringUtils.split drops empty tokens, so "A,,B" counts as 2. A null list makes split
        // return null, so counties.length throws, the catch swallows it and the generic summary
        // stays.
        new GetPlatCounties(new RestAPISuccessFailureListener() {
            
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethodCall) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String platCounties = ((GetPlatCounties)successfulMethodCall).getPlatCounties();
                            
                            String[] counties = StringUtils.split(platCounties, ',');
                            ((TextView)findViewById(R.id.elite_platinum_summary)).setText(
                                    String.format(getString(R.string.off_the_grid_maps_elite_platinum_summary_no), counties.length));
                            ((TextView)findViewById(R.id.county_list)).setText(platCounties);
                        }catch(Exception e) {
                            //If any errors occurred while setting the values we will just not display anything 
                        }
                    }
                });
            }
            
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethodCall, Exception ex) { }
            
        }, this.placeId).execute();
        
        // Eligibility decides whether the upgrade button and its two texts are shown; the renew
        // text uses a date one year from today.
        final boolean platinumUpgradeEligible = PurchaseManager.getInstance().isEligibleForPlatinumUpgrade();
        if(platinumUpgradeEligible) {
            // Calendar.add clamps invalid days, so adding a year to Feb 29 gives Feb 28. The date
            // is formatted in the default locale's SHORT style.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            Date date = cal.getTime();
            ((TextView)findViewById(R.id.text_platinum_upgrade))
                    .setText(String.format(getString(R.string.off_the_grid_maps_platinum_upgrade),
                            PurchaseManager.getInstance().getEliteExpiration()));
            ((TextView)findViewById(R.id.text_platinum_renew))
                    .setText(String.format(getString(R.string.off_the_grid_maps_platinum_renew),
                    placeName, SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date)));
            findViewById(R.id.button_platinum_upgrade).setVisibility(View.VISIBLE);
            findViewById(R.id.text_platinum_upgrade).setVisibility(View.VISIBLE);
            findViewById(R.id.text_platinum_renew).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_platinum_upgrade).setVisibility(View.GONE);
            findViewById(R.id.text_platinum_upgrade).setVisibility(View.GONE);
            findViewById(R.id.text_platinum_renew).setVisibility(View.GONE);
        }
        
        ((Button)findViewById(R.id.button_platinum_renew)).setText("$" + pricePlatFull);
        ((Button)findViewById(R.id.button_platinum_full)).setText("$" + pricePlatFull);
        ((Button)findViewById(R.id.button_platinum_upgrade)).setText("$" + pricePlatUpgrade);
        
        // Made visible last so every synchronous section is set first; the image and county loads
        // may still fill in afterwards.
        setVisibility(View.VISIBLE);
    }
    
    /**
     * The product id comes from the parent place when one exists (id > 0), else from placeCode
     * itself. The SKU names must match the keys read in the SKU listener. A WelvavexException only
     * shows its message as a toast.
     */
    protected void purchasePlatinum(boolean isUpgrade) {
        try {
            int parentPlaceId = PlacesManager.getInstance().getParentPlaceIdForPlaceCode(placeCode);
            int productId;
            if(parentPlaceId > 0){
                productId = PlacesManager.getInstance().getProductIdForPlaceId(parentPlaceId,true, isUpgrade);
            }else{
                productId= PlacesManager.getInstance().getProductIdForPlaceCode(placeCode,true,isUpgrade);
            }
            // The price passed is the current field value: the default unless the SKU listener has
            // replaced it.
            PurchaseManager.getInstance().makePurchase(mActivity,
                    productId,
                    isUpgrade ? "platupgrade" : "platfull",
                    isUpgrade ? pricePlatUpgrade : pricePlatFull,false);
        } catch(WelvavexException te) {
            mActivity.showToast(te.getMessage());
        }
    }
}
