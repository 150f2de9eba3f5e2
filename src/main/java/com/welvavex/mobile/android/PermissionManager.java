/*
 * Process-wide singleton, installed once through instantiate, that runs runtime permission
 * requests one at a time for three groups (basic, camera and audio). Each group's constant is also
 * the system request code. requestPermissions stores the caller's callback by group and queues any
 * group that arrives while another is pending. Each removePermissionRequest starts the next queued
 * group. onRequestPermissionsResult, which PermissionBaseActivity calls, reports a grant or shows
 * a rationale dialog or a settings dialog. Dialogs and system requests use the activity from the
 * latest public requestPermissions call.
 */
package com.welvavex.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionManager {

    /**
     * Context from the constructor, used for every checkSelfPermission call.
     */
    private Context mContext;
    /**
     * Replaced on each public requestPermissions call, so later dialogs and results use the
     * activity that asked last.
     */
    private Activity mActivity;
    /**
     * Holds at most one callback per group. Any entry means a request is outstanding.
     */
    private HashMap<Integer, PermissionInterface> permissionInterfaceMap = new HashMap<>();
    /**
     * Groups waiting their turn, served first in, first out by removePermissionRequest.
     */
    private ArrayList<Integer> permissionQueue = new ArrayList<>();

    private static PermissionManager instance;

    /**
     * Returns null until instantiate has been called.
     */
    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * A second call reports a developer issue and keeps the first instance.
     */
    public static void instantiate(PermissionManager permissionManager) {
        if (instance == null) {
            instance = permissionManager;
        } else {
            WelvavexBaseApplication.notifyDeveloperIssue("PM", "Cannot instantiate PermissionManager more than once. An instance already exists!", false);
        }
    }

    public PermissionManager(Context context) {
        mContext = context;
    }

    /**
     * onPermissionDenied is a no-op by default, so callers override it only when they need it.
     */
    public abstract static class PermissionInterface {
        public abstract void onPermissionGranted();
        public void onPermissionDenied() {}
    }

    /**
     * True only for PERMISSION_BASIC, the one group with rationale content.
     */
    private boolean hasPermissionRationale(int permissionType, String permission) {
        return getRationaleContent(permissionType, permission) != null;
    }

    public void requestPermissions(Activity activity, int permissionType, PermissionInterface permissionInterface) {
        mActivity = activity;

        // Outside SplashActivity, any missing basic permission reports a denial at once and
        // records nothing. Only the splash screen actually prompts for the basic group; for
        // example, a revoked location permission on another screen makes PermissionBaseActivity
        // restart the app.
        if (permissionType == Constants.Permission.PERMISSION_BASIC) {
            // For basic permissions, check if user already granted.
            for (String permission : getPermissions(permissionType)) {
                ((OutdoorsApplication) mActivity.getApplication()).getSplashActivityClass();
                int permissionStatus = ContextCompat.checkSelfPermission(mContext, permission);
                boolean isSplashActivity = SplashActivity.class.isAssignableFrom(mActivity.getClass());
                if (permissionStatus != PackageManager.PERMISSION_GRANTED && !isSplashActivity) {
                    permissionInterface.onPermissionDenied();
                    return;
                }
            }
        }

        // A group that is already pending is ignored and its first callback is kept. Any other
        // group is queued, and its callback is stored now so that its result can be routed later.
        if (!permissionInterfaceMap.isEmpty()) {
            if (!permissionInterfaceMap.containsKey(permissionType)) {
                //There are already pending permission requests. Add to queue
                permissionQueue.add(permissionType);

                addPermissionRequest(permissionType, permissionInterface);
            }
        } else {
            addPermissionRequest(permissionType, permissionInterface);

            requestPermissions(permissionType);
        }
    }

    /**
     * Asks the system for the whole group, with the group as the request code, as soon as any
     * member is missing. If all are granted it calls onPermissionGranted at once, and the removal
     * starts the next queued group.
     */
    private void requestPermissions(int permissionType) {
        String[] permissions = getPermissions(permissionType);

        boolean requestPermissions = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
                ActivityCompat.requestPermissions(mActivity, permissions, permissionType);
                requestPermissions = true;
                break;
            }
        }

        if (!requestPermissions) {
            PermissionInterface permissionInterface = permissionInterfaceMap.get(permissionType);
            if (permissionInterface != null) {
                permissionInterface.onPermissionGranted();
                removePermissionRequest(permissionType);
            }
        }
    }

    /**
     * Shows the rationale dialog for the first missing permission the system says to explain; if
     * there is none, the request is dropped.
     */
    private void showPermissionRationale(int permissionType) {
        String[] permissions = getPermissions(permissionType);

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    showPermissionRationale(permissionType, permissions, permission);
                    return;
                }
            }
        }

        removePermissionRequest(permissionType);
    }

    private void showPermissionRationale(final int permissionType, final String permission) {
        final String[] permissions = getPermissions(permissionType);

        showPermissionRationale(permissionType, permissions, permission);
    }

    /**
     * Shows a dialog only for two-entry content. Since it cannot be cancelled, only its buttons
     * end it. Retry asks again with the same code while the callback stays stored, so the new
     * result comes back here; Cancel reports a denial.
     */
    private void showPermissionRationale(final int permissionType, final String[] permissions, String permission) {
        String[] rationaleContent = getRationaleContent(permissionType, permission);
        if (rationaleContent != null && rationaleContent.length == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(rationaleContent[0]);
            builder.setMessage(rationaleContent[1]);

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    // We request permission again
                    ActivityCompat.requestPermissions(mActivity, permissions, permissionType);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    PermissionInterface permissionInterface = permissionInterfaceMap.get(permissionType);
                    if (permissionInterface != null) {
                        permissionInterface.onPermissionDenied();
                        removePermissionRequest(permissionType);
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * For camera and audio, onRequestPermissionsResult has already reported the denial and removed
     * the entry, so these buttons find no callback. For basic the entry remains: Open Settings
     * drops it without calling back, and Cancel reports the denial.
     */
    private void showPermissionDenied(int permissionType) {
        String[] deniedContent = getDeniedContent(permissionType);
        if (deniedContent != null && deniedContent.length == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(deniedContent[0]);
            builder.setMessage(deniedContent[1]);

            builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                    intent.setData(uri);
                    mActivity.startActivity(intent);

                    PermissionInterface permissionInterface = permissionInterfaceMap.get(permissionType);
                    if (permissionInterface != null) {
                        removePermissionRequest(permissionType);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    if (permissionType == Constants.Permission.PERMISSION_BASIC) {
                        PermissionInterface permissionInterface = permissionInterfaceMap.get(permissionType);
                        if (permissionInterface != null) {
                            permissionInterface.onPermissionDenied();
                            removePermissionRequest(permissionType);
                        }
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * The loop stops at the first denied permission. Example: camera denied while the system still
     * advises a rationale finds no rationale content, so no dialog opens; rationale stays false
     * and the code goes to onPermissionDenied and removal.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.Permission.PERMISSION_BASIC:
            case Constants.Permission.PERMISSION_CAMERA:
            case Constants.Permission.PERMISSION_AUDIO:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean denied = false;
                    boolean rationale = false;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                                if (hasPermissionRationale(requestCode, permissions[i])) {
                                    showPermissionRationale(requestCode, permissions[i]);
                                    rationale = true;
                                }
                            } else {
                                //Show the denial
                                showPermissionDenied(requestCode);
                            }
                            denied = true;
                            break;
                        }
                    }

                    if (!denied) {
                        PermissionInterface permissionInterface = permissionInterfaceMap.get(requestCode);
                        if (permissionInterface != null) {
                            permissionInterface.onPermissionGranted();
                            removePermissionRequest(requestCode);
                        }
                    } else {
                        // A basic denial is left pending so that the rationale or settings dialog
                        // can resolve it.
                        if (!rationale && requestCode != Constants.Permission.PERMISSION_BASIC) {
                            PermissionInterface permissionInterface = permissionInterfaceMap.get(requestCode);
                            if (permissionInterface != null) {
                                permissionInterface.onPermissionDenied();
                                removePermissionRequest(requestCode);
                            }
                        }
                    }
                } else {
                    PermissionInterface permissionInterface = permissionInterfaceMap.get(requestCode);
                    if (permissionInterface != null) {
                        permissionInterface.onPermissionDenied();
                    }
                    removePermissionRequest(requestCode);
                }
                break;
            // Request codes from other groups are ignored and leave the map and queue as they are.
            default:

                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS NEEDED TO FACILITATE PERMISSION REQUESTS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void addPermissionRequest(int permissionType, PermissionInterface permissionInterface) {
        permissionInterfaceMap.put(permissionType, permissionInterface);
    }

    /**
     * remove(0) resolves to the index overload and takes the head of the queue. Queued groups
     * therefore run one at a time in the order they arrived.
     */
    private void removePermissionRequest(int permissionType) {
        permissionInterfaceMap.remove(permissionType);

        if (!permissionQueue.isEmpty()) {
            int nextPermission = permissionQueue.remove(0);
            requestPermissions(nextPermission);
        }
    }

    private String[] getDeniedContent(int permission) {
        switch (permission) {
            case Constants.Permission.PERMISSION_BASIC:
                return new String[]{"Basic Permissions Denied", "We need access to your Location and Storage for basic features of the app to work, which includes caching the map, managing offline map packs and more."};
            case Constants.Permission.PERMISSION_CAMERA:
                return new String[]{"Camera Permission Denied", "We need access to your Camera to add markers with photo and video to your projects."};
            case Constants.Permission.PERMISSION_AUDIO:
                return new String[]{"Microphone Permission Denied", "We need access to your Microphone to add markers with audio to your projects."};
            default:
                // Fallback title and message for any group without its own text.
                return new String[]{"Permission Denied", "We need you to enable permission to continue."};
        }
    }

    private String[] getPermissions(int permission) {
        switch (permission) {
            case Constants.Permission.PERMISSION_BASIC:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case Constants.Permission.PERMISSION_CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case Constants.Permission.PERMISSION_AUDIO:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            default:
                // An unknown group has no permissions, so requestPermissions(int) finds nothing
                // missing and reports a grant at once.
                return new String[]{};
        }
    }

    /**
     * The result depends only on the group; permissionAllowed is not read.
     */
    private String[] getRationaleContent(int permission, String permissionAllowed) {
        switch (permission) {
            case Constants.Permission.PERMISSION_BASIC:
                return new String[]{"Need Basic Permissions", "We need access to your Location and Storage for basic features of the app to work, which includes caching the map, managing offline map packs and more."};
            default:
                break;
        }

        return null;
    }
}
