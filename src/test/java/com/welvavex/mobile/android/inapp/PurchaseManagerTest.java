/*
 * Registers PurchaseManager with the application and tries to buy a paid product from a plain
 * activity. The purchase must end unbought with a toast, and isElite, isPlatinum and
 * checkLayerAuthorization must all report false.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.welvavex.mobile.android.OutdoorsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * One product id serves both the purchase call and the isPurchased check.
     */
    private static final int FOREST_ROADS_PRODUCT = 7819;

    @Test
    public void throughTheBillingStandInNothingIsBoughtAndAPaidLayerStaysLocked() throws Exception {
        OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
        PurchaseManager purchaseManager = PurchaseManager.getInstance();
        purchaseManager.register(app);

        // Toasts are cleared so the check below sees only one raised by this purchase attempt.
        ShadowToast.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        purchaseManager.makePurchase(activity, FOREST_ROADS_PRODUCT, "forestroads", 9.99);

        // the purchase flow ends unbought and the user is told so
        assertFalse(purchaseManager.isPurchased(FOREST_ROADS_PRODUCT));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(purchaseManager.isElite());
        assertFalse(purchaseManager.isPlatinum());
        assertFalse(purchaseManager.checkLayerAuthorization('z'));
    }
}
