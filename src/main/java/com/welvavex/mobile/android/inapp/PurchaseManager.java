/*
 * Tracks which in-app products the signed-in user owns and answers the feature-access questions
 * the rest of the app asks, such as map layer, elite and platinum access. Paid purchases run
 * through an in-app billing helper set up in register. Its completion listener stores each
 * purchase locally and posts it to the server, and the server's reply triggers a full
 * syncPurchases. Each sync replaces the local purchase table with the server's list, records
 * lastPurchaseSyncDate and broadcasts completion. The expiry checks read that date together with
 * network state, so an expired-looking product keeps working offline until a sync confirms the
 * expiry.
 */
package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapSet;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.DuplicateValueException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.DrmClaimDevicePurchases;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetInAppPurchases;
import com.welvavex.outdoors.gpsapp.restapi.DrmInAppPurchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One shared instance is installed through instantiate and then read through getInstance. register
 * must run before any paid purchase can start, and detach releases the billing helper.
 */
public class PurchaseManager {
    /**
     * Compared with the purchase state of each owned subscription in queryGooglePurchases; only
     * purchases in this state are stored.
     */
    public static final int PURCHASE_STATE_PURCHASED = 0;

    // The layer ID used by the server to mark purchases which were made with PayPal
    public static final int MERCHANT_ID_PAYPAL = 10;
    /**
     * Premium layer flag passed to the purchase lookups and to hasPremiumFlag; a purchase carrying
     * it unlocks private land ('u') map types in setMapTypePermissions.
     */
    public static final int PREMIUM_LAYER_PLAT = 0;

    /**
     * Failed and success are the two codes updateActivationResult stores; ACTIVATION_NONE is only
     * produced by getActivationKeyResult when no stored result exists.
     */
    public static final int ACTIVATION_FAILED = -1;
    public static final int ACTIVATION_NOT_ACTIVATED = 0;
    public static final int ACTIVATION_SUCCESS = 1;
    public static final int ACTIVATION_NONE = -2;

    /**
     * The 1000L literal keeps the product in long arithmetic: 32 days is 2,764,800,000 ms, above
     * the int maximum of 2,147,483,647, so int math would wrap; ten days is 864,000,000 ms.
     */
    private static final long THIRTY_TWO_DAYS_MILLIS = 1000L*60*60*24*32;
    private static final long TEN_DAYS_MILLIS = 1000L*60*60*24*10;

    /**
     * Local purchase store; every ownership and expiration query below reads from it.
     */
    private SQLitePurchaseManager sqlPurchaseManager;
    private static PurchaseManager instance;
    private OutdoorsApplication app;

    /**
     * The product handed to the most recent makePurchase call; the purchase listener falls back to
     * its id when the payload is 0, and the analytics hit reads its name, price and type.
     */
    private InAppProduct currentProduct;

    /**
     * Static, so the flag is shared by every instance; set at the start of a sync and cleared on
     * both its success and failure paths.
     */
    private static AtomicBoolean purchaseSyncInProgress = new AtomicBoolean();

    /**
     * Holds only true results per layer type; a false result is never stored, so a denied layer is
     * re-evaluated on every call.
     */
    private HashMap<Character, Boolean> cachedAuthorizations = new HashMap<>();
    /**
     * Activation key results read from the store; cleared whenever a key is inserted or its result
     * changes, so a stale result is never served.
     */
    private HashMap<String, Integer> cachedActivationKeys = new HashMap<>();
    /**
     * Fair lock that serializes the clear-then-insert step of concurrent syncs, so one sync cannot
     * delete rows another has just inserted.
     */
    private final ReentrantLock purchaseSyncLock = new ReentrantLock(true);

    /**
     * Static lookup tables keyed by the server's product type string; the getters below turn a
     * missing key into a generic string or -1.
     */
    private static HashMap<String, Integer> productTypeStrings = new HashMap<String, Integer>();
    private static HashMap<String, Integer> productTypeIcons = new HashMap<String, Integer>();
    private static HashMap<String, Integer> productTypeUnavailableIcons = new HashMap<String, Integer>();
    static ArrayList<String> subscriptionsSkus = new ArrayList<String>();
    static {
        productTypeStrings.put("EliteSubscription",                     R.string.product_type_subscription);
        productTypeStrings.put("MapToolsOnlineTools",                   R.string.product_type_subscription);
        productTypeStrings.put("MapToolsMapCaching",                    R.string.product_type_subscription);
        productTypeStrings.put("PremiumTrip",                           R.string.product_type_premiumtrip);
        productTypeStrings.put("FeaturedPremiumTrip",                   R.string.product_type_premiumtrip);
        productTypeStrings.put("BackpackerMagazinePremiumTrip",         R.string.product_type_premiumtrip);
        productTypeStrings.put("BackpackerMagazineFeaturedPremiumTrip", R.string.product_type_premiumtrip);
        productTypeStrings.put("PremiumTripPack",                       R.string.product_type_premiumtrippack);
        productTypeStrings.put("FeaturedPremiumTripPack",               R.string.product_type_premiumtrippack);
        productTypeStrings.put("BackpackerMagazineFeaturedTripPack",    R.string.product_type_premiumtrippack);
        productTypeStrings.put("DigitalMapBundlesCounties",             R.string.product_type_mapbundle);
        productTypeStrings.put("DigitalMapBundlesParks",                R.string.product_type_mapbundle);
        productTypeStrings.put("DigitalMapBundlesState",                R.string.product_type_mapbundle_state);
        productTypeStrings.put("MapOverlay",                            R.string.product_type_mapoverlay);
        productTypeStrings.put("ApplicationFeature",                    R.string.product_type_app_feature);

        productTypeIcons.put("EliteSubscription",                     R.drawable.icon_store_elite);
        productTypeIcons.put("MapToolsOnlineTools",                   R.drawable.icon_store_offline_maps);
        productTypeIcons.put("MapToolsMapCaching",                    R.drawable.icon_store_maps);
        productTypeIcons.put("PremiumTrip",                           R.drawable.icon_store_protrips);
        productTypeIcons.put("FeaturedPremiumTrip",                   R.drawable.icon_store_protrips);
        productTypeIcons.put("BackpackerMagazinePremiumTrip",         R.drawable.icon_store_protrips);
        productTypeIcons.put("BackpackerMagazineFeaturedPremiumTrip", R.drawable.icon_store_protrips);
        productTypeIcons.put("PremiumTripPack",                       R.drawable.icon_store_protrips);
        productTypeIcons.put("FeaturedPremiumTripPack",               R.drawable.icon_store_protrips);
        productTypeIcons.put("BackpackerMagazineFeaturedTripPack",    R.drawable.icon_store_protrips);
        productTypeIcons.put("DigitalMapBundlesCounties",             R.drawable.icon_digitalmaps_county);
        productTypeIcons.put("DigitalMapBundlesParks",                R.drawable.icon_digitalmaps_park);
        productTypeIcons.put("DigitalMapBundlesState",                R.drawable.icon_digitalmaps_state);
        productTypeIcons.put("MapOverlay",                            R.drawable.icon_store_overlay);
        productTypeIcons.put("ApplicationFeature",                    R.drawable.icon_store_generic);
        productTypeIcons.put("County",                                R.drawable.icon_digitalmaps_county);
        productTypeIcons.put("NationalPark",                          R.drawable.icon_digitalmaps_park);
        productTypeIcons.put("GameManagementUnit",                    R.drawable.icon_digitalmaps_gmu);
        productTypeIcons.put("State",                                 R.drawable.icon_digitalmaps_state);
        productTypeIcons.put("Wilderness",                            R.drawable.icon_digitalmaps_park);

        // Unavailable icon keys must have the same key as the icon keys
        productTypeUnavailableIcons.put("County",             R.drawable.icon_digitalmaps_county_gtfo);
        productTypeUnavailableIcons.put("NationalPark",       R.drawable.icon_digitalmaps_park_gtfo);
        productTypeUnavailableIcons.put("GameManagementUnit", R.drawable.icon_digitalmaps_gmu);
        productTypeUnavailableIcons.put("Wilderness",         R.drawable.icon_digitalmaps_park_gtfo);


    }

    /**
     * Set by the billing setup callback, which may run after register returns; until then it is
     * false and makePurchase refuses paid products.
     */
    private boolean purchaseAvailable;
    private boolean subscriptionsAvailable;

    /**
     * Null when setup threw, when the callback found the helper disposed, or before register runs.
     */
    private IabHelper mHelper;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * The context must be the OutdoorsApplication itself, or the cast throws ClassCastException;
     * the local store singleton is created here before it is fetched.
     */
    public PurchaseManager(Context context) {
        app = (OutdoorsApplication) context;
        SQLitePurchaseManager.instantiate(context);
        sqlPurchaseManager = SQLitePurchaseManager.getInstance();
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * The first instance passed in wins; later calls leave it in place and only report a developer
     * issue.
     */
    public static void instantiate(PurchaseManager purchaseManager) {
        if (instance == null) {
            instance = purchaseManager;
        }
        else {
            WelvavexBaseApplication.notifyDeveloperIssue("PM", "Cannot instantiate PurchaseManager more than once. An instance already exists!", false);
        }
    }

    /**
     * Creates the billing helper with the app's public key and builds the listener that every paid
     * purchase flow from makePurchase reports to.
     */
    public void register(Context context) {
        mHelper = new IabHelper(context, app.getString(R.string.app_public_key));
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // A null result counts as failure, so purchaseAvailable stays false.
                    purchaseAvailable = result != null ? result.isSuccess() : false;
                    // The helper may have been disposed by detach before setup finished; in that
                    // case both flags are reset and the field is nulled so later calls skip it.
                    if (mHelper == null || mHelper.mDisposed) {
                        // the helper was disposed, no purchases available
                        Log.w("PurchaseManager", "Attempting to use a disposed IabHelper!");
                        purchaseAvailable = false;
                        subscriptionsAvailable = false;
                        mHelper = null;
                    } else {
                        // Subscription support is only queried on a live helper; a true
                        // purchaseAvailable with a false value here makes makePurchase reject
                        // subscriptions only.
                        subscriptionsAvailable = mHelper.subscriptionsSupported();
                    }
                }
            });
        }
        catch (Exception e) {
            // do not fail
            mHelper = null;
            // A setup exception leaves the app without billing rather than crashing;
            // subscriptionsAvailable keeps its previous value.
            purchaseAvailable = false;
        }

        // Runs after the user finishes or cancels a purchase flow; failures only show a toast, and
        // successes are recorded locally before being reported to the server.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Toast.makeText(app, result.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The product id travels as the developer payload set in makePurchase; an empty or
                // null payload leaves it at -1, for example payload "" stores the purchase with
                // product id -1.
                int productId = -1;
                String payload = purchase.getDeveloperPayload();
                if (payload != null && payload.length() > 0) {
                    productId = Integer.parseInt(payload);
                }
                // A payload of 0 is replaced by the current product's id; if no product is
                // current, the purchase is dropped here without being stored.
                if (productId == 0) {
                    if (currentProduct == null) return;
                    productId = currentProduct.getProductId();
                }
                Debug.debugWrite("PM:: Purchase completed in Google Play for product: " + productId + " " + purchase.getSku());
                // Tracking happens before storage and reads currentProduct, so it reflects the
                // product most recently passed to makePurchase.
                googleAnalytics_TrackPurchase(purchase);
                // The returned row id lets the server-success callback clear this row's
                // registration info once the server has accepted the purchase.
                long dbPurchaseId = sqlPurchaseManager.storePurchase(ConfigurationManager.userId.get(), purchase, productId);
                RestAPISuccessFailureListener listener = createPurchaseListener(ConfigurationManager.userId.get(), dbPurchaseId, purchase);
                boolean isSub = purchase.mItemType == "subs";
                // Subscriptions are left as they are; one-time items are consumed right away with
                // no callback, so the same item can be bought again.
                if (!isSub){
                    mHelper.consumeAsync(purchase, null);
                }
                // Sends the receipt and signature to the server; the listener built above then
                // updates expiration and starts a full sync.
                new DrmInAppPurchase(listener, productId, purchase.getSku(), isSub, purchase.getOriginalJson(), purchase.getSignature()).execute();
            }
        };
    }

    /**
     * Makes a blocking inventory query, so it is only called from syncPurchasesInCurrentThread,
     * which runs off the main thread when started through syncPurchases.
     */
    private void queryGooglePurchases() {
        // Skips silently when billing was never set up, so a sync without billing still fetches
        // the server list.
        if (mHelper != null && mHelper.mSetupDone) {
            try {
                Inventory inventory = mHelper.queryInventory(false, null);
                if (inventory != null) {
                    List<Purchase> purchases = inventory.getAllPurchases();
                    for (Purchase purchase : purchases) {
                        boolean isSub = purchase.mItemType == "subs";
                        // Non-subscription items still owned are consumed here, covering any
                        // purchase whose asynchronous consume in the listener did not complete.
                        if (!isSub){
                            try {
                                mHelper.consume(purchase);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                // A payload that is not a number throws and that subscription is
                                // skipped by the catch below.
                                int productId = Integer.parseInt(purchase.mDeveloperPayload);
                                if (purchase.getPurchaseState() == PURCHASE_STATE_PURCHASED) {
                                    // A subscription is stored locally only if the store has no
                                    // purchase for it or shows it expired, which avoids piling up
                                    // duplicate rows on every sync.
                                    if (!isPurchased(productId) || isExpired(productId)) {
                                        Debug.debugWrite("PM:: Got purchase from Google Play - productId: "+productId+" json: " + purchase.getOriginalJson());
                                        sqlPurchaseManager.storePurchase(ConfigurationManager.userId.get(), purchase, productId);
                                    }
                                }
                            }
                            catch (Exception e) {
                                // invalid developer payload
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a transaction hit only when product name or sku, purchase sku and order id are all
     * present; any missing value logs a warning and skips the hit.
     */
    private void googleAnalytics_TrackPurchase(Purchase purchase) {
        if (currentProduct == null)
            return;

        // The sku stands in for an empty product name; e.g. name "" with sku "abc" is reported as
        // "abc".
        String productName = currentProduct.getName();
        if (productName == null || productName.length() == 0) {
            productName = currentProduct.getProductSku();
            if (productName == null || productName.length() == 0) {
                Log.w("PurchaseManager", "product name must not be null or empty.");
                return;
            }
        }

        if (purchase.getSku() == null || purchase.getSku().length() == 0) {
            Log.w("PurchaseManager", "product sku must not be null or empty.");
            return;
        }

        if (purchase.getOrderId() == null || purchase.getOrderId().length() == 0) {
            Log.w("PurchaseManager", "transactionId must not be null or empty.");
            return;
        }

        Tracker tracker = app.getTracker();
        if (tracker != null) {
            // The revenue comes from currentProduct's USD price, not from the store purchase, and
            // the tax is fixed at 0.
            tracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setRevenue(currentProduct.getUsdPrice())
                    .setAffiliation("In-App Store")
                    .setTax(0)
                    .set("productSku", purchase.getSku())
                    .set("productName", productName)
                    .set("productType", currentProduct.getProductType())
                    .build());
        }
    }

    /**
     * @return true if we're an elite member or we have an SD card activation;
     * i.e. if hasProFeatureAccess returns true, then ProFeatures elements should be shown as enabled.
     */
    public boolean hasProFeatureAccess() {
        return isElite() || sqlPurchaseManager.hasSDCardActivation();
    }

    /**
     * @return true if the elite subscription has not expired yet, or its expiration cannot be
     * confirmed because no newer purchase sync happened and there is no network connection.
     */
    public boolean isElite() {
        // Returns true while the stored expiration is in the future; once it has passed, the
        // result depends on isExpired(104). E.g. expired yesterday, offline, last sync two days
        // ago: the condition is false and true is returned until a sync or connection confirms the
        // expiry.
        long eliteExpiration = sqlPurchaseManager.getExpiration("EliteSubscription");
        if (eliteExpiration <= System.currentTimeMillis() &&
                (ConfigurationManager.lastPurchaseSyncDate.get() >= eliteExpiration || app.isConnectedToNetwork())) {
            return !isExpired(104);
        }
        return true;
    }

    public boolean hasHadElite() {
        return sqlPurchaseManager.isPurchased("EliteSubscription", ConfigurationManager.userId.get());
    }

    public boolean isPlatinum() {
        // Either the full or the discounted membership counts; false is returned only when both
        // fail the same expiration test that isExpired uses.
        long platMembershipExpiration = sqlPurchaseManager.getExpiration("PlatinumMembership");
        if (platMembershipExpiration <= System.currentTimeMillis() &&
                (ConfigurationManager.lastPurchaseSyncDate.get() >= platMembershipExpiration || app.isConnectedToNetwork())) {
            platMembershipExpiration = sqlPurchaseManager.getExpiration("PlatinumDiscountedMembership");
            if (platMembershipExpiration <= System.currentTimeMillis() &&
                    (ConfigurationManager.lastPurchaseSyncDate.get() >= platMembershipExpiration || app.isConnectedToNetwork())) {
                return false;
            }
        }
        return true;
    }

    public boolean isPlatinum(String placeCode) {
        // Resolves the place code to an id, then requires both a platinum-layer purchase and an
        // unexpired platinum expiration for that place.
        int placeId = PlacesManager.getInstance().getPlaceIdForPlaceCode(placeCode);
        return isPlatinumPurchased(placeId, PREMIUM_LAYER_PLAT) && !isPlatinumExpired(placeId);
    }

    public String getPlatinumExpiration(String placeCode) {
        int placeId = PlacesManager.getInstance().getPlaceIdForPlaceCode(placeCode);
        long expiration = sqlPurchaseManager.getPlatinumExpiration(placeId);
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the raw long
        // is formatted without building a Date.
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(expiration);
    }

    /**
     * @return true if we're an elite member, or the Public Land layer purchase has not expired;
     * i.e. if true is returned, then the execution of the "Public Lands" layer should be allowed,
     * regardless of the state of the activation key, if any.
     */
    public boolean isPublicLandLayerAvailable() {
        if (isElite())
            return true;
        return !isExpired(1);
    }

    /**
     * @return true if we're a platinum member, or have any digital map bundle with the private
     * land overlay; i.e. if true is returned, then the execution of the "Private Lands" layer
     * should be allowed, regardless of the state of the activation key, if any.
     */
    public boolean isPrivateLandLayerAvailable() {
        if (isPlatinum())
            return true;
        // 'u' is the private land type also used in checkLayerAuthorization and
        // setMapTypePermissions.
        return DigitalMapBundlesManager.getInstance().dmbsHaveMapOverlay('u', true);
    }

    /**
     * @return true if we're an elite member, or the Lake Contours layer purchase has not expired;
     * i.e. if true is returned, then the execution of the "Lake Contours" layer should be allowed,
     * regardless of the state of the activation key, if any.
     */
    public boolean isLakeContoursLayerAvailable() {
        if (isElite())
            return true;
        return !isExpired(2);
    }

    public boolean isAdvancedWeatherLayerAvailable() {
        if (isElite())
            return true;
        return !isExpired(999);
    }

    public boolean isForestRoadsLayerAvailable() {
        if (isElite())
            return true;
        return !isExpired(7819);
    }

    /**
     * @return true if we are not the limited edition (pro_le) app, or if we are an elite member,
     * or the Map Caching purchase has not expired; i.e. if true is returned, then map caching
     * should be allowed, regardless of the state of the activation key, if any.
     */
    public boolean isMapCachingAvailable() {
        // Any build whose app_version_pro_le string lacks "le" always gets map caching; only
        // builds containing it fall through to the elite and product checks.
        if (!app.getResources().getString(R.string.app_version_pro_le).contains("le"))
            return true; // we're the pro version; map caching is a pro feature
        if (isElite())
            return true;
        return !isExpired(998);
    }

    public void setMapTypePermissions(MapSet mapSet, boolean skipHunting, boolean forceAccess) {
        // The place code maps to a product id, or -1 when no mapping exists; in that case the map
        // set's own product id is checked instead.
        int placeId = PlacesManager.getInstance().getProductIdForPlaceCode(mapSet.getPlaceCode());
        // Private land types need the platinum premium layer and an unexpired product, while other
        // types only need a plain purchase; forceAccess grants both.
        boolean mapSetPermission = (isPurchased(placeId, PREMIUM_LAYER_PLAT) && !isExpired(placeId)) ||
                (placeId == -1 && isPurchased(mapSet.getProductId(), PREMIUM_LAYER_PLAT) && !isExpired(mapSet.getProductId())) ||
                forceAccess;
        // skipHunting grants every non-'u' type without any purchase check.
        boolean nonMapSetPermission = skipHunting || isPurchased(placeId) ||
                (placeId == -1 && isPurchased(mapSet.getProductId())) || forceAccess;
        // Each map type on the set gets one of the two permissions computed above, so the set ends
        // up with per-type access rights.
        char[] types = mapSet.getMapTypes();
        for (char type : types) {
            if (type == 'u') {
                mapSet.setAccessRightForMapType(type, mapSetPermission);
            } else {
                mapSet.setAccessRightForMapType(type, nonMapSetPermission);
            }
        }
    }

    public void insertActivationKey(String activationKey) {
        // The cache is cleared before the write, so the next lookup re-reads the store.
        cachedActivationKeys.clear();
        sqlPurchaseManager.insertActivationKey(activationKey);
    }

    public void updateActivationResult(String activationKey, boolean success) {
        cachedActivationKeys.clear();
        int mappedResult = success ? ACTIVATION_SUCCESS : ACTIVATION_FAILED;
        sqlPurchaseManager.updateActivationKeyResult(activationKey, mappedResult);
    }

    public int getActivationKeyResult(String activationKey) {
        Integer result = cachedActivationKeys.get(activationKey);
        // A null key skips the store and the cache and returns ACTIVATION_NONE; a null from the
        // store is cached but, being null, is looked up again on the next call.
        if (result == null && activationKey != null) {
            // Not cached, get it and cache it.
            result = sqlPurchaseManager.getActivationKeyResult(activationKey);
            cachedActivationKeys.put(activationKey, result);
        }
        return result == null ? ACTIVATION_NONE : result;
    }

    /**
     * @param layerType type to check.
     * @return true if the layer is authorized, false otherwise.
     */
    public boolean checkLayerAuthorization(char layerType) {
        // Uses one shared recheck time for all layer types; once it has passed, every cached
        // authorization is discarded and recomputed.
        boolean expired = false;
        Boolean authorized = cachedAuthorizations.get(layerType);
        long nowTm = System.currentTimeMillis();
        if (nowTm >= ConfigurationManager.layerAuthCheckDateTime.get())
        {
            // Re-check authorizations every hour
            expired = true;
        }

        // Return cache if set to true, and not expired
        if (authorized != null && authorized == true && !expired) {
            return true; // use cache
        }

        if (expired) {
            cachedAuthorizations.clear();
        }

        // Layer types not listed in any branch need no purchase and are always authorized and
        // cached.
        if (layerType == 'b' || layerType == 'p') {
            // These land classes give access to Public lands
            if (!isPublicLandLayerAvailable())
                return false;
        } else if (layerType == 'u') {
            // Type 'u' is private land
            if (!isPrivateLandLayerAvailable())
                return false;
        } else if (layerType == 'l') {
            // Type 'l' is lake contours
            if (!isLakeContoursLayerAvailable())
                return false;
        } else if (layerType == 'd' || layerType == 'q' || layerType == 'e' || layerType == 'w' || layerType == 'f' || layerType == 'g') {
            // These types represent advanced weather capability
            if (!isAdvancedWeatherLayerAvailable())
                return false;
        }  else if (layerType == 'z') {
            // Forest roads
            if (!isForestRoadsLayerAvailable())
                return false;
        }

        // Each newly authorized layer moves the shared recheck time to now plus 3,600,000 ms,
        // which also extends the life of every other cached entry.
        cachedAuthorizations.put(layerType, true);
        ConfigurationManager.layerAuthCheckDateTime.set(System.currentTimeMillis()+(60*60*1000)); // recheck authorization in an hour
        return true;
    }

    public String getEliteExpiration() {
        long expirationDate = sqlPurchaseManager.getExpiration("EliteSubscription");
        // Formats the elite expiration millis with the short date style of the device locale.
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expirationDate);
    }

    public boolean isEliteExpired(int productId){
        // Unlike isElite, this compares the stored expiration with the clock only, ignoring
        // network state and the last sync date.
        return sqlPurchaseManager.getExpiration("EliteSubscription", productId) < System.currentTimeMillis();
    }

    public boolean isEliteNearExpired() {
        // Also true for an already-expired subscription, since any expiration earlier than now
        // plus ten days counts.
        return sqlPurchaseManager.getExpiration("EliteSubscription") < (System.currentTimeMillis() + TEN_DAYS_MILLIS);

    }
    public boolean isEligibleForPlatinumUpgrade() {
        // True only when more than 32 days remain, e.g. an expiration 40 days away qualifies and
        // one 30 days away does not.
        return sqlPurchaseManager.getExpiration("EliteSubscription") > (System.currentTimeMillis() + THIRTY_TWO_DAYS_MILLIS);
    }

    /**
     * Always checks the signed-in user and passes true for the auto-renewal argument of the store
     * query.
     */
    public boolean isPurchased(int productId){
        return sqlPurchaseManager.isPurchased(productId, ConfigurationManager.userId.get(), true);
    }

    public boolean isPlatinumPurchased(int placeId) {
        return sqlPurchaseManager.isPlatinumPurchased(placeId, ConfigurationManager.userId.get(), true);
    }

    /**
     * Same ownership check, restricted to purchases carrying the given premium layer flag.
     */
    public boolean isPurchased(int productId, int premiumLayer){
        return sqlPurchaseManager.isPurchasedWithPremiumLayer(productId, ConfigurationManager.userId.get(), premiumLayer);
    }

    public boolean isPlatinumPurchased (int placeId, int premiumLayer) {
        return sqlPurchaseManager.isPlatinumPurchasedWithPremiumLayer(placeId, ConfigurationManager.userId.get(), premiumLayer);
    }

    public boolean isPurchased(int productId, long userId, boolean isAutoRenewal){
        return sqlPurchaseManager.isPurchased(productId, userId, isAutoRenewal);
    }

    public boolean isPurchased(String refId){
        return sqlPurchaseManager.isPurchased(refId, ConfigurationManager.userId.get());
    }

    /**
     * A product counts as expired only when its expiration has passed and either a sync ran at or
     * after that moment or the device is online. E.g. expired at noon, offline, last sync at
     * 11:00: not expired; last sync at 13:00: expired.
     */
    public boolean isExpired(int productId) {
        long expiration = sqlPurchaseManager.getExpiration(productId);
        if (expiration <= System.currentTimeMillis() &&
                (ConfigurationManager.lastPurchaseSyncDate.get() >= expiration || app.isConnectedToNetwork())) {
            return true;

        }
        return false;
    }

    public boolean isPlatinumExpired(int placeId) {
        long expiration = sqlPurchaseManager.getPlatinumExpiration(placeId);
        // The same offline grace rule as isExpired, applied to the per-place platinum expiration.
        if (expiration <= System.currentTimeMillis() &&
                (ConfigurationManager.lastPurchaseSyncDate.get() >= expiration || app.isConnectedToNetwork())) {
            return true;
        }
        return false;
    }

    public boolean isNearExpired(int productId) {
        // Uses the raw clock only, so already expired products also count as near expiry.
        return sqlPurchaseManager.getExpiration(productId) < (System.currentTimeMillis() + TEN_DAYS_MILLIS);
    }

    public String getExpiration(int productId) {
        long expirationDate = sqlPurchaseManager.getExpiration(productId);
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expirationDate);
    }

    public String getProductTypeString(InAppPurchase purchase) {
        // Unknown product types fall back to the generic label; platinum purchases get an extra
        // suffix appended.
        Integer productKey = productTypeStrings.get(purchase.getProductType());
        if (productKey == null) {
            productKey = R.string.product_type_generic;
        }
        String pt = app.getString(productKey);
        if (purchase.hasPremiumFlag(PREMIUM_LAYER_PLAT))
            pt += app.getString(R.string.product_type_mapbundle_plat);
        return pt;
    }

    public int getProductTypeIcon(String productType) {
        // Callers receive -1 instead of null when no icon is registered for the type.
        Integer icon = productTypeIcons.get(productType);
        if (icon == null) {
            return -1;
        }
        return icon;
    }

    public int getProductTypeUnavailableIcon(String productType) {
        Integer icon = productTypeUnavailableIcons.get(productType);
        if (icon == null) {
            return -1;
        }
        return icon;
    }

    /**
     * Read by callers that want to know whether a sync started by syncPurchases is still running.
     */
    public static boolean getPurchaseSyncInProgress() {
        return purchaseSyncInProgress.get();
    }

    public void syncPurchases(final SuccessFailListener successFailListener) {
        // Runs the whole sync on a new plain thread, so the listener is also called on that
        // thread, not on the main thread.
        new Thread() {
            public void run() {
                syncPurchasesInCurrentThread(successFailListener);
            }
        }.start();
    }

    public void syncPurchasesInCurrentThread(final SuccessFailListener successFailListener) {
        // Set before any network work; both outcome branches below reset it.
        purchaseSyncInProgress.set(true);
        // Local store purchases are pushed into the local table first, then pending local
        // purchases are sent to the server, so the server list fetched next can include them.
        queryGooglePurchases();
        sqlPurchaseManager.sendPendingPurchasesToWelvavex();

        DrmGetInAppPurchases drmGetInAppPurchases = new DrmGetInAppPurchases(null);
        drmGetInAppPurchases.executeInCurrentThread();
        // On failure the local table is left untouched, so previously synced purchases stay in
        // effect.
        if (!drmGetInAppPurchases.isFailed()) {
            purchaseSyncLock.lock();
            try {
                ArrayList<InAppPurchase> inAppPurchases = drmGetInAppPurchases.getPurchases();
                // The local table is wiped and refilled from the server list under the lock; an
                // empty server list leaves no purchases for this user.
                clearAllPurchasesFromDB();
                if (inAppPurchases.size() > 0) {
                    sqlPurchaseManager.insertPurchases(ConfigurationManager.userId.get(), inAppPurchases);
                }
                // Map set permissions depend on the purchase table, so they are recomputed right
                // after it changes.
                DigitalMapBundlesManager.getInstance().refreshMapSetPermissions();
                if (successFailListener != null) {
                    successFailListener.success(drmGetInAppPurchases);
                }
                // Recorded only on success; isExpired and isElite compare expirations against this
                // time to decide whether an expiry is confirmed.
                ConfigurationManager.lastPurchaseSyncDate.set(System.currentTimeMillis());
                purchaseSyncInProgress.set(false);
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
                bm.sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"));
            } finally {
                purchaseSyncLock.unlock();
            }
        }
        else {
            if (successFailListener != null) {
                // The listener receives the failed request and its exception message.
                successFailListener.failure(drmGetInAppPurchases, drmGetInAppPurchases.getException().getMessage());
            }
            purchaseSyncInProgress.set(false);
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
            bm.sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"));
        }
    }

    /**
     * Removes only the signed-in user's purchases from the local store.
     */
    public void clearAllPurchasesFromDB() {
        sqlPurchaseManager.clearAllPurchases(ConfigurationManager.userId.get());
    }

    /**
     * Queries store details for a fixed pair of SKUs, subscriptions or one-time items, and reports
     * the filled inventory on response code 0.
     */
    public void getSkuDetails(final SuccessFailListener listener, boolean isSubscription) {
        int rspCode;

        Inventory inv = new Inventory();
        List<String> products = new ArrayList<>();

        if (isSubscription) {
            products.add("elitemonthly2");
            products.add("eliteyearly2");
        } else {
            products.add("platfull");
            products.add("platupgrade");
        }

        try {
            // Any exception, including a null helper when billing never set up, is turned into
            // response code -1 for the failure callback.
            rspCode = mHelper.querySkuDetails(isSubscription ? "subs" : "inapp", inv, products);
        } catch (Exception e) {
            e.printStackTrace();
            rspCode = -1;
        }

        if (rspCode == 0)
            listener.success(inv);
        else
            listener.failure(null, rspCode + "");
    }

    /**
     * Convenience overload that builds a non-subscription product from its id, sku and price.
     */
    public void makePurchase(Activity activity, int productId, String productSku, 
            double price) throws WelvavexException {
        InAppProduct product  = new InAppProduct();
        product.setProductId(productId);
        product.setProductSku(productSku);
        product.setUsdPrice(price);
        
        makePurchase(activity, product);
    }
    
    public void makePurchase(Activity activity, int productId, String productSku,
            double price, boolean isSubscription) throws WelvavexException {
        InAppProduct product  = new InAppProduct();
        product.setProductId(productId);
        product.setProductSku(productSku);
        product.setSubscription(isSubscription);
        product.setUsdPrice(price);

        makePurchase(activity, product);
    }

    /**
     * currentProduct is set before any check, so it is replaced even when this call throws.
     */
    public void makePurchase(Activity activity, InAppProduct product) throws WelvavexException {
        currentProduct = product;

        // Free products bypass the store: a local row is inserted and the server is told directly
        // with empty receipt and signature.
        if (product.isFree()) {
            sqlPurchaseManager.insertPurchase(ConfigurationManager.userId.get(), 0, -1, product.getProductId(), product.getProductType(), product.getName(),
                -1, 0, -1);

            // -1 as the row id makes the server-success callback skip clearRegistrationInfo.
            RestAPISuccessFailureListener listener = createPurchaseListener(ConfigurationManager.userId.get(), -1, null);
            new DrmInAppPurchase(listener, product.getProductId(), product.getProductSku(), product.isSubscription(), "", "").execute();

            return;
        }
        // Checks run in this order: billing available, subscriptions supported when needed, then a
        // positive product id; each failure throws with a localized message.
        if (!purchaseAvailable) {
            throw new WelvavexException(app.getString(R.string.error_market_unavailable));
        }
        if (product.isSubscription() && !subscriptionsAvailable) {
            throw new WelvavexException(app.getString(R.string.error_market_subscription_unavailable));
        }

        if (product.getProductId() <= 0) {
            throw new WelvavexException(app.getString(R.string.error_product_info));
        }

        Debug.debugWrite("PM:: Making purchase for product: " + product.getProductId() + " " + product.getProductSku());
        try {
            // The product id is passed as the developer payload, which the purchase listener
            // parses back into the product id.
            if (product.isSubscription()) {
                mHelper.launchSubscriptionPurchaseFlow(activity, product.getProductSku(), 98, mPurchaseFinishedListener, Integer.toString(product.getProductId()));
            } else {
                mHelper.launchPurchaseFlow(activity, product.getProductSku(), 98, mPurchaseFinishedListener, Integer.toString(product.getProductId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results of the purchase flow arrive through the host activity; they must be forwarded here
     * for the helper to process them, and they are dropped while the helper is null.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void moveAnonymousPurchasesToThisUser() {
        // Asks the server to reassign purchases made on this device, identified by getDeviceId_2,
        // to the signed-in user; a failure does nothing.
        DrmClaimDevicePurchases rsi = new DrmClaimDevicePurchases(app.getDeviceId_2(),
                new RestAPISuccessFailureListener() {
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                // Reassociate all anonymous purchases with this user in the local DB
                SQLitePurchaseManager.getInstance().claimAnonymousPurchase(ConfigurationManager.userId.get());
                // Runs in the server callback's thread, and digital map bundles are synced whether
                // the purchase sync succeeds or fails.
                syncPurchasesInCurrentThread(new SuccessFailListener() {
                    public void success(Object result) {
                        DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
                    }

                    public void failure(Object result, String errorMessage) {
                        DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
                    }
                });
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception exception) {
            }
        });

        rsi.execute();
    }

    /**
     * Builds the server callback for one purchase; userId and dbPurchaseId are captured so the
     * matching local row can be updated when the server answers.
     */
    protected RestAPISuccessFailureListener createPurchaseListener(final long userId, final long dbPurchaseId, Purchase purchase) {
        return new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                DrmInAppPurchase purchaseRSI = (DrmInAppPurchase)restAPIMethod;
                final int productId = purchaseRSI.getProductId();

                DateTime expirationDate = purchaseRSI.getExpirationDate();
                if (expirationDate != null) {
                    // The expiration comes from the server reply; without one the local expiration
                    // stays as stored.
                    sqlPurchaseManager.updateExpiration(userId, expirationDate.getTime(), productId);
                }

                if (dbPurchaseId != -1)
                    sqlPurchaseManager.clearRegistrationInfo(dbPurchaseId);

                // The application is notified before the follow-up sync, so it learns of the
                // product even if that sync fails.
                app.productPurchased(productId);

                SuccessFailListener l = new SuccessFailListener() {
                    public void success(Object object) {
                        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(app);
                        bm.sendBroadcast(new Intent("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED"));

                        Intent storeIntent = new Intent(app, OffTheGridMapsActivity.class);
                        storeIntent.putExtra("EXTRA_TAB_TYPE", OffTheGridMapsList.FILTER_PURCHASED);
                        app.showNotification(productId, "purchases", storeIntent,
                                app.getString(R.string.purchase_successful),
                                R.string.purchase_thanks,
                                R.drawable.status_check,
                                R.drawable.status_check_tab);
                    }
                    public void failure(Object object, String errorMessage) {}
                };

                // A full sync follows; only its success broadcasts PURCHASE_COMPLETED and shows
                // the notification that opens the purchased tab.
                syncPurchases(l);
            }
            public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception exception) {
                // A duplicate-value error means the server already has this purchase, so it is
                // handled as a success, including the follow-up sync.
                if (exception instanceof DuplicateValueException)
                    onRestAPIMethodCallSuccess(restAPIMethod);
                else
                    Debug.debugWrite("PM:: Failed to send purchase to server: " + exception.getMessage());
            }
        };
    }

    /**
     * Disposes the billing helper and ignores any exception from doing so.
     */
    public void detach() {
        try {
            if (mHelper != null)
                mHelper.dispose();
        } catch (Exception e) {}
    }
}
