package com.welvavex.mobile.android.licenses;

import android.content.Context;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.License;
import com.welvavex.outdoors.gpsapp.restapi.FindLicenses;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All the functional code related to licensing
 */
public class LicenseManager {

    /**
     * Holds the singleton set by instantiate(); getInstance() returns null until instantiate() has
     * run.
     */
    private static LicenseManager instance;
    private OutdoorsApplication app;
    /**
     * Static, so it reports a sync started from any instance. It is set when a sync starts and
     * cleared on both the success and the failure path.
     */
    private static AtomicBoolean licenseSyncInProgress = new AtomicBoolean();
    private SQLiteLicenseManager sqlLicenseManager;
    
    /** Held while the local licences are replaced during a licence sync **/
    private final ReentrantLock licenseSyncLock = new ReentrantLock(true);
    
    public LicenseManager(final Context context) {
        // The context must be the OutdoorsApplication itself, because any other Context makes this
        // cast throw ClassCastException.
        app = (OutdoorsApplication) context;
        // The SQLite singleton is created before it is fetched. If it already exists, the call
        // only reports a developer issue and the existing instance is kept.
        SQLiteLicenseManager.instantiate(context);
        sqlLicenseManager = SQLiteLicenseManager.getInstance();
    }


    public static LicenseManager getInstance() {
        return instance;
    }
    
    /**
     * Sets the singleton instance of LicenseManager; only the first call has an effect
     * 
     * @param manager
     */
    public static void instantiate(final LicenseManager manager) {
        if (instance == null) {
            instance = manager;
        } else {
            WelvavexBaseApplication.notifyDeveloperIssue("LM", "Cannot instantiate LicenseManager more than once. An instance already exists!",
                    false);
        }
    }

    /**
     * Determines if a licence has been purchased by the user at any point (even if it has expired)
     * @param productSku
     * @return true if it has been purchased - regardless of how long ago this was 
     */
    public boolean isPurchased (final String productSku) {
        boolean purchased = sqlLicenseManager.isPurchased(productSku, ConfigurationManager.userId.get());
        return purchased;
    }

    /**
     * Determines if a licence has expired the subscription period
     * @param productSku
     * @return true if it has expired; false while offline if the last sync predates the expiration
     */
    public boolean isExpired (final String productSku) {

        long expiration = sqlLicenseManager.getExpiration (productSku);

        // A SKU with no stored row, or a failed query, gives an expiration of 0 and so always
        // counts as expired here.
        boolean expired = expiration <= System.currentTimeMillis();
        
        // Offline, a licence whose expiry is later than the last successful sync is still treated
        // as valid. For example, with expiry 1000, last sync 500 and now 2000, the result is not
        // expired. Online, or when the last sync came after the expiry, it stays expired.
        if (expired) {
            // if there's not connection available then we don't know if it has expired 
            if (ConfigurationManager.lastLicenseSyncDate.get() < expiration && !app.isConnectedToNetwork()) {
                return false;
            }
        }

        return expired;
    }

    /**
     * Convenience method
     * @return true if the construction package has been purchased and has not expired
     */
    public boolean hasConstructionLicense () {
        return isPurchased("TNPCONST") && !isExpired("TNPCONST"); 
    }
    
    public static boolean getLicenseSyncInProgress() {
        return licenseSyncInProgress.get();
    }

    public void syncLicenses(final SuccessFailListener listener) {
        // The sync runs on a new background thread, so the listener is called on that thread and
        // not on the caller's.
        Thread thread = new Thread() {
            public void run() {
                syncLicensesInCurrentThread(listener);
            }
        };

        thread.start();
    }

    public void syncLicensesInCurrentThread(final SuccessFailListener listener) {
        licenseSyncInProgress.set(true);

        FindLicenses findLicenses = new FindLicenses();
        findLicenses.executeInCurrentThread();
        if (!findLicenses.isFailed()) {
            // A fair lock, so concurrent syncs on this instance replace the stored licences one
            // after another and do not interleave deletes and inserts.
            licenseSyncLock.lock();
            try  {
                // the stored licences of the user are replaced by the fetched ones
                ArrayList<License> licenses = findLicenses.getLicenses();
                // The clear runs even when the fetch returned nothing, so an empty result removes
                // all of the current user's licences.
                clearAllLicensesFromDB ();
                
                // now insert them all
                if (licenses.size() > 0) {
                    sqlLicenseManager.insertLicenses(ConfigurationManager.userId.get(), licenses);
                }
                
                // Custom maps are refreshed after the licences are replaced so they see the new
                // set. The failure path refreshes them as well.
                CustomMapManager.getInstance().updateCustomMaps();
    
                if (listener != null) {
                    listener.success(findLicenses);
                }
                
                // Recorded only after a successful sync and after the listener is notified.
                // isExpired compares against this value while offline.
                ConfigurationManager.lastLicenseSyncDate.set(System.currentTimeMillis());
                licenseSyncInProgress.set(false);
            } finally {
                licenseSyncLock.unlock();
            }
        } else {
            
            CustomMapManager.getInstance().updateCustomMaps();
            
            if (listener != null) {
            	listener.failure(findLicenses, findLicenses.getException().getMessage());
            }
            licenseSyncInProgress.set(false);
        }
    }

    public void clearAllLicensesFromDB() {
        // Only rows for the current user id are removed.
        sqlLicenseManager.clearAllLicenses(ConfigurationManager.userId.get());
    }
}
