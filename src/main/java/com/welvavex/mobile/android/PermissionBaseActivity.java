/*
 * Base activity that checks the basic permission group through PermissionManager in onCreate and
 * onStart. After a grant it skips the check until the next onPause. SplashActivity and its
 * subclasses are never checked here. A denial relaunches the app at the splash activity and ends
 * the process. Permission results are passed on to PermissionManager.
 */
package com.welvavex.mobile.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionBaseActivity extends AppCompatActivity {

    /**
     * True means the next onCreate or onStart runs the check. A grant clears it and onPause sets
     * it again.
     */
    private boolean checkBasicPermissions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkBasicPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();

        checkBasicPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();

        checkBasicPermissions = true;
    }


    private void checkBasicPermissions() {
        if (!checkBasicPermissions) {
            return;
        }

        // isAssignableFrom also exempts subclasses of SplashActivity.
        if (!SplashActivity.class.isAssignableFrom(getClass())){
            PermissionManager.getInstance().requestPermissions(this, Constants.Permission.PERMISSION_BASIC, new PermissionManager.PermissionInterface() {
                @Override
                public void onPermissionGranted() {
                    checkBasicPermissions = false;
                }
                @Override
                public void onPermissionDenied() {
                    restartApp();
                }
            });
        }
    }

    private void restartApp() {
        Intent mStartActivity = new Intent(this, ((OutdoorsApplication) getApplication()).getSplashActivityClass());
        // The flags clear the existing task before the splash activity starts, and then
        // System.exit ends the process.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
