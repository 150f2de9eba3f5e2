/*
 * Base activity for the app's screens: it ties lifecycle callbacks to broadcast receiver
 * bookkeeping, analytics reporting, a foreground-only alert receiver and a set of dialog helpers.
 * Receivers created by the register methods all forward to broadcastReceived, which subclasses
 * override; ON_CREATE-scoped receivers are released in onDestroy and ON_START-scoped ones in
 * onStop. onStart either uses automatic activity tracking or sends one labeled event, depending on
 * getViewNameForGoogleAnalytics. The rating prompt runs from showRatingDialog through
 * AlertDialogActivity and back into onActivityResult, which stores the "remind_rate" preference.
 * Most dialog helpers post their work to the UI thread and skip showing while the activity is
 * finishing.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.tasks.UpgradeInfoTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class WelvavexBaseActivity extends PermissionBaseActivity {

    protected static final int BETA = 200;
    /**
     * Callback for showEditDialog: ok receives the typed text when the positive button is pressed,
     * and cancel runs on the negative button; the soft keyboard is hidden before either is called.
     */
    public interface EditDialogListener {
        void cancel();
        void ok(String newText);
    }

    // --- login prompt dialog --- //
    /**
     * Called from checkLogin method when no credentials are set and a login prompt is needed
     */
    public void promptLoginRegister() {

    }
    // --- //

    protected static String DEBUG_TAG = "WelvavexBaseActivity>?";

    public static final String EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL = "EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL";
    /**
     * Static, so it is shared by every activity instance in the process: UpgradeInfoTask runs on
     * the first showUpdateInfo call only, and later calls go straight to checkLogin.
     */
    private static boolean updateInfoShown;

    /**
     * ON_CREATE and ON_START pick which receiver list registerForLocalBroadcast fills, and so
     * whether the receiver is released in onDestroy or in onStop.
     */
    public static final String ON_CREATE = "ON_CREATE";
    public static final String ON_START = "ON_START";
    public static final String SHOW_SETTINGS = "SHOW_SETTINGS";
    protected static final String EXTRA_SPLASH_SHOWN = "extra_splash_shown";
    /** messages for dialogs created through onCreateDialog, keyed by the message hash code */
    private HashMap<Integer,String> messagesMap = new HashMap<>(5);
    /**
     * Holds the dialog from the four-argument showProgressDialog only; each call dismisses the
     * previous one first, and onDestroy closes it if still showing.
     */
    private ProgressDialog progress;

    protected Tracker tracker;

    /**
     * Per-instance guard for checkLogin; it is not saved in the instance state, so a recreated
     * activity checks again.
     */
    protected boolean initialLoginChecked = false;

    // - BroadcastReceiver Stuff
    private ArrayList<BroadcastReceiver> broadcastReceivers = new ArrayList<>();
    /**
     * Parallel to broadcastReceivers: the action strings are kept only to reject duplicate
     * registrations, while the receivers are what onDestroy unregisters.
     */
    private ArrayList<String> broadcastReceiverActions = new ArrayList<>();
    /**
     * OnCreate lists are emptied in onDestroy and OnStart lists in onStop; clearing the action
     * lists lets the same actions be registered again next time.
     */
    private ArrayList<BroadcastReceiver> localBroadcastReceivers_OnCreate = new ArrayList<>();
    private ArrayList<BroadcastReceiver> localBroadcastReceivers_OnStart = new ArrayList<>();
    private ArrayList<String> localBroadcastReceiverActions_OnCreate = new ArrayList<>();
    private ArrayList<String> localBroadcastReceiverActions_OnStart = new ArrayList<>();

    //receiver for showing alert dialog messages while this activity is in the foreground
    private BroadcastReceiver localForegroundOnlyBroadcastReceiver;

    /**
     * True from onSaveInstanceState until the next onStart; volatile so a read from another thread
     * sees the latest value.
     */
    private volatile boolean invokingOnSaveInstanceState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DEBUG_TAG is static, so this overwrites the tag for all instances with the simple class
        // name of the most recently created activity.
        DEBUG_TAG = this.getClass().getSimpleName();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return the new intent instead
        // of the one that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is built once and reused; it is registered here and unregistered in
        // onPause, so alerts sent with action "ACTION_SHOW_ALERT_DIALOG" only appear while this
        // activity is in the foreground.
        if (localForegroundOnlyBroadcastReceiver == null) {
            localForegroundOnlyBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // EXTRA_TITLE is optional and the title is skipped when it is null;
                    // EXTRA_MESSAGE is passed to the builder as is.
                    String title = intent.getStringExtra("EXTRA_TITLE");
                    String message = intent.getStringExtra("EXTRA_MESSAGE");
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelvavexBaseActivity.this);
                    if (title != null) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            };
        }
        IntentFilter localForegroundIntentFilter = new IntentFilter("ACTION_SHOW_ALERT_DIALOG");
        LocalBroadcastManager.getInstance(this).registerReceiver(localForegroundOnlyBroadcastReceiver, localForegroundIntentFilter);

        // When activity comes back to the top on the stack, remove ALL previous/retained locations
        ((AndroidLocationManager)LocationManager.getActiveLocationManager()).dumpRetainedLists();
    }

    @Override
    protected void onPause() {
        // Non-null once onResume has run at least once, which the null check relies on.
        if (localForegroundOnlyBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localForegroundOnlyBroadcastReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared here because the activity is visible again and its state is no longer considered
        // saved.
        invokingOnSaveInstanceState = false;

        // Get the tracker to report activity/page views to Google Analytics
        tracker = getBaseApplication().getTracker();

        // With no view name the activity is reported through automatic start/stop tracking; with a
        // name, one event labeled with that name is sent per onStart and no matching stop is
        // reported.
        if (automaticallyTrackThisActivity()) {
            // Send screen (Activity) view to Google Analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } else {
            tracker.send(new HitBuilders.EventBuilder().setLabel(getViewNameForGoogleAnalytics()).build());
        }
    }

    @Override
    protected void onStop() {
        // Unregister the local receiver(s) registered for onStart.
        for (BroadcastReceiver broadcastReceiverToUnregister : localBroadcastReceivers_OnStart) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverToUnregister);
        }
        // After this, registerForLocalBroadcastInOnStart can register the same actions again on
        // the next onStart.
        localBroadcastReceiverActions_OnStart.clear();
        localBroadcastReceivers_OnStart.clear();
        super.onStop();

        // Pairs with reportActivityStart in onStart; both use the same
        // automaticallyTrackThisActivity test, so start and stop stay matched.
        if (automaticallyTrackThisActivity()) {
            // Send screen (Activity) stop view to Google Analytics
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        // Set before super so the flag is already true while the superclass saves state.
        invokingOnSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }
    protected boolean isInvokingOnSaveInstanceState(){return invokingOnSaveInstanceState;}

    public WelvavexBaseApplication getBaseApplication() {
        // Assumes the application class is WelvavexBaseApplication; anything else throws
        // ClassCastException.
        return (WelvavexBaseApplication) getApplication();
    }
    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }
    public PurchaseManager getPurchaseManager() {
        return PurchaseManager.getInstance();
    }
    public PlacesManager getPlacesManager() {return PlacesManager.getInstance();    }
    public DigitalMapBundlesManager getDigitalMapBundlesManager() {return DigitalMapBundlesManager.getInstance();}
    /**
     * Logs in with the stored credentials, or prompts for login, once per activity instance
     */
    public void checkLogin() {
        // Once true, later calls in this instance do nothing, even if the first attempt did not
        // log in.
        if (initialLoginChecked) {
            return;
        }
        initialLoginChecked = true;

        // With stored credentials it logs in, tagged with this activity's class name; otherwise it
        // prompts only when LoginManager asks for it, then fetches messages with a null argument.
        // promptLoginRegister is empty here, so the prompt only appears when a subclass overrides
        // it.
        if (getLoginManager().credentialsSet()) {
            getLoginManager().login( this.getClass().getName());
        } else if (getLoginManager().shouldPromptForLogin()) {
            promptLoginRegister();

            MessageManager.getInstance().fetchMessagesFromServer(null);
        }
    }

    /**
     * Register to be notified when this broadcast is posted. The broadcastReceived method will be called when a broadcast is received
     * @param broadcastString
     */
    public void registerForBroadcast(final String broadcastString) {
        // A repeated action string is ignored, so each action has at most one receiver; every
        // receiver forwards to broadcastReceived.
        if (!broadcastReceiverActions.contains(broadcastString)) {
            broadcastReceiverActions.add(broadcastString);
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcastReceived(context, intent.getAction(), intent);
                }
            };
            // Registered on the activity context rather than LocalBroadcastManager, so it receives
            // broadcasts sent through the context; onDestroy unregisters it.
            registerReceiver(broadcastReceiver, new IntentFilter(broadcastString));
            broadcastReceivers.add(broadcastReceiver);
        }
    }

    /**
     * Register using LocalBroadcastReceiver for onCreate
     * @param broadcastString
     */
    protected void  registerForLocalBroadcast(final String broadcastString) {
        registerForLocalBroadcast(broadcastString,ON_CREATE);
    }
    protected void  registerForLocalBroadcastInOnStart(final String broadcastString) {
        registerForLocalBroadcast(broadcastString,ON_START);
    }

    /**
     * Register to be notified when a local broadcast is posted. The broadcastReceived method will be called when a broadcast is received
     * @param broadcastString
     */
    protected void registerForLocalBroadcast(final String broadcastString, String onCreate_OnStart) {
        // A scope string other than ON_CREATE or ON_START registers nothing.
        if (ON_CREATE.equals(onCreate_OnStart)) {
            if (!localBroadcastReceiverActions_OnCreate.contains(broadcastString)) {
                localBroadcastReceiverActions_OnCreate.add(broadcastString);
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcastReceived(context, intent.getAction(), intent);
                    }
                };
                IntentFilter intentFilter = new IntentFilter(broadcastString);
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
                localBroadcastReceivers_OnCreate.add(broadcastReceiver);
            }
        } else if (ON_START.equals(onCreate_OnStart)) {
            if (!localBroadcastReceiverActions_OnStart.contains(broadcastString)) {
                localBroadcastReceiverActions_OnStart.add(broadcastString);
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcastReceived(context, intent.getAction(), intent);
                    }
                };
                IntentFilter intentFilter = new IntentFilter(broadcastString);
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
                localBroadcastReceivers_OnStart.add(broadcastReceiver);
            }
        }
    }
    /**
     * Can be overriden to provide a unique string for Google Anayltics to report activity views
     * @return
     */
    protected String getViewNameForGoogleAnalytics() {
        // Returning null or an empty string keeps automatic tracking; any non-empty name switches
        // onStart to sending a labeled event.
        return null;
    }

    /**
     * Default implementation is to auto track unless a view name has been provided (legacy)
     * @return
     */
    protected boolean automaticallyTrackThisActivity() {
        // Example: a view name of "Map" gives false, while null or "" gives true.
        return hasViewNameForGoogleAnalytics() ? false : true;
    }

    /**
     * Called when a registered broadcast has been received
     * @param context
     * @param action
     * @param intent
     */
    protected void broadcastReceived(Context context, String action, Intent intent) {

    }

    private boolean hasViewNameForGoogleAnalytics() {
        // Calls getViewNameForGoogleAnalytics twice, so an override should return the same value
        // each time.
        return (null == getViewNameForGoogleAnalytics() || getViewNameForGoogleAnalytics().length() <= 0) ? false : true;
    }

    // Rating calls
    private static final int REQUEST_CODE_RATE = 70;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RATE:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Yes stores remind_rate false and opens the app_url page; Later stores true and
                // No stores false. Any other result code leaves the preference unchanged, and a
                // failed commit is ignored.
                if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {

                    // don't bother them again
                    try {
                        prefs.edit().putBoolean("remind_rate", false).commit();
                    } catch (Exception e) {
                    }

                    // user said yes, go to web url
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
                    startActivity(intent);

                } else {
                    try {
                        if (resultCode == Constants.Dialog.ALERT_RESULT_NEUTRAL) {
                            // ask again later
                            prefs.edit().putBoolean("remind_rate", true).commit();
                        } else if (resultCode == Constants.Dialog.ALERT_RESULT_NEG) {
                            // don't bother them again
                            prefs.edit().putBoolean("remind_rate", false).commit();
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    protected void showRatingDialog() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // remind_rate defaults to true, and launch_count goes up by one on each call. Example:
            // calls one and two store 1 and 2, and the third stores 3 and shows the prompt. After
            // "Later" the count stays at 3 or above, so every later call prompts again.
            boolean remindLater = prefs.getBoolean("remind_rate", true);
            int appLaunchCount = prefs.getInt("launch_count", 0);
            appLaunchCount++;
            prefs.edit().putInt("launch_count", appLaunchCount).apply();

            if (remindLater && appLaunchCount>=3) {
                Intent showRatingIntent = new Intent(this, AlertDialogActivity.class);
                showRatingIntent.putExtra("title", R.string.rate_app);
                showRatingIntent.putExtra("messageText", String.format(getString(R.string.rate_app_msg), getString(R.string.app_name)));
                showRatingIntent.putExtra("pos", R.string.yes);
                showRatingIntent.putExtra("neg", R.string.no);
                showRatingIntent.putExtra("neutral", R.string.later);
                startActivityForResult(showRatingIntent, WelvavexBaseActivity.REQUEST_CODE_RATE);
            }

        } catch (Throwable e) {
        }
    }

    @Override
    protected void onDestroy() {
        // unregister for broadcasts
        for (BroadcastReceiver broadcastReceiver : broadcastReceivers) {
            // Unregisters the receivers from registerForBroadcast and then the ON_CREATE local
            // receivers; the ON_START ones were already released in onStop.
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        }
        broadcastReceiverActions.clear();
        broadcastReceivers.clear();

        // - Unregister LocalBroadcast(s)
        for (BroadcastReceiver localBroadcastReceiver : localBroadcastReceivers_OnCreate) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
        localBroadcastReceiverActions_OnCreate.clear();
        localBroadcastReceivers_OnCreate.clear();

        // close a progress dialog left showing so its window does not outlive the activity
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }


        // recycle resourses
        if (getRootViewId()>0) {
            View root = findViewById(getRootViewId());
            if (root != null) {
                unbindDrawables(root);
            }
            System.gc();
        }
        super.onDestroy();
    }
    /**
     * Override getRootViewId() in your code to dealocate view's ViewGroup
     */
    protected int getRootViewId () {
        // Any value of zero or less turns off the view cleanup in onDestroy.
        return -1;
    }

    /**
     * Clears each background's callback so the drawable no longer points at its view, recurses
     * into children before removing them, and ignores the UnsupportedOperationException that
     * AdapterView throws from removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
            }
        }
    }

    /**
     * buttonId must name a Button in the current layout; a null result from findViewById throws
     * here.
     */
    public void setupMenuButton(int buttonId, final Class activityClass) {
        Button btn = (Button)findViewById(buttonId);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelvavexBaseActivity.this, activityClass);
                startActivity(intent);
            }
        });
    }

    public void openSettings() {
        // Opens the system location source settings screen.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public void showDialog(int titleId, int messageId) {
        showDialog(getString(titleId), getString(messageId));
    }
    /**
     * Safe to call from any thread because the builder runs on the UI thread; the OK button only
     * closes the dialog, and nothing is shown once the activity is finishing.
     */
    public void showDialog(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(WelvavexBaseActivity.this)
                        .setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        });
    }

    public void showEditDialog(int titleId, int messageId, String initialText, final EditDialogListener listener, int inputType) {
        showEditDialog(titleId, messageId, initialText, -1, listener, inputType);
    }
    /**
     * -1 means "none" for the title and message and "use R.string.ok" for the positive button. The
     * builder is made on the calling thread, but the input field, buttons and show step run on the
     * UI thread; input is one line of at most 255 characters.
     */
    public void showEditDialog(int titleId, int messageId, final String initialText, final int positiveButtonTxtId, final EditDialogListener listener, final int inputType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final int posButtonTxtIdFinal = positiveButtonTxtId == -1 ? R.string.ok : positiveButtonTxtId;
        if(titleId != -1) {
            alert.setTitle(titleId);
        }
        if(messageId != -1) {
            alert.setMessage(messageId);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(WelvavexBaseActivity.this);
                input.setInputType(inputType);
                input.setText(initialText);
                input.setSingleLine();
                input.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(255)
                });
                alert.setView(input);

                alert.setPositiveButton(posButtonTxtIdFinal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        listener.ok(input.getText().toString());
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        listener.cancel();
                    }
                });

                final AlertDialog dialog = alert.create();

                // When the field gains focus the dialog window is set to keep the soft keyboard
                // visible; requestFocus below triggers this before the dialog appears.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                input.requestFocus();
                if(!isFinishing()){
                    dialog.show();
                }
            }
        });
    }

    public void showProgressDialog(int stringId) {
        showProgressDialog(getString(stringId), null, false);
    }
    public void showProgressDialog(int stringId, DialogInterface.OnCancelListener listener, boolean cancelOnTouchOutside) {
        showProgressDialog(getString(stringId), listener, cancelOnTouchOutside);
    }
    /**
     * Goes through the activity's showDialog(int), using the message hash code as the dialog id
     * that onCreateDialog looks up in messagesMap. The dialog is not stored in progress, so
     * dismissProgressDialog does not close it.
     */
    public void showProgressDialog(String message) {
        messagesMap.put(message.hashCode(), message);
        showDialog(message.hashCode());
    }
    public void showProgressDialog(final String message, final DialogInterface.OnCancelListener listener, final boolean cancelOnTouchOutside) {
        // Both the dismiss and the creation are posted to the UI thread in this order, so the old
        // dialog is closed before the new one replaces it.
        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress = new ProgressDialog(WelvavexBaseActivity.this, R.style.DefaultProgressDialogTheme);
                // Only a dialog with a cancel listener can be cancelled; without a listener, back
                // presses and outside touches leave it open.
                if (listener != null) {
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(cancelOnTouchOutside);
                    progress.setOnCancelListener(listener);
                } else {
                    progress.setCancelable(false);
                }
                progress.setMessage(message);
                if(!isFinishing()){
                    progress.show();
                }
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception thrown while dismissing is swallowed.
                    if (!isFinishing() && progress!=null && progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                catch (Exception e){}
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // id is a message hash code set by showProgressDialog(String); an id with no entry yields
        // a null message.
        ProgressDialog dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
        dialog.setMessage(messagesMap.get(id));
        return dialog;
    }

    public void showToast(int stringId) {
        showToast(getString(stringId));
    }
    /**
     * Safe from any thread; the toast is shown on the UI thread for the long duration.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WelvavexBaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void playGpsFoundTone() {
        // The sound setting gates all three tones; when it is off, nothing is played.
        if (!ConfigurationManager.sound.get()) {
            return;
        }
        Application.getPlatformProvider().getMediaPlayer().playGpsFoundTone();
    }
    public void playGpsLostTone() {
        if (!ConfigurationManager.sound.get()) {
            return;
        }
        Application.getPlatformProvider().getMediaPlayer().playGpsLostTone();
    }
    public void playNotificationTone() {
        if (!ConfigurationManager.sound.get()) {
            return;
        }
        Application.getPlatformProvider().getMediaPlayer().playNotificationTone();
    }
    public void showUpdateInfo() {
        if (updateInfoShown) {
            checkLogin();
        } else {
            updateInfoShown = true;
            new UpgradeInfoTask(this).execute();
        }
    }
    public boolean isTNPApp() {
        // True when the package name contains ".tnm.".
        return getPackageName().contains(".tnm.");
    }
}
