/*
 * Applies a screenshot policy and a SafetyNet client to the activities that extend this class.
 * onCreate and onRestart each read Constants.isAllowScreenCapturing and then set or clear
 * FLAG_SECURE on the window. onCreate also builds a GoogleApiClient with the SafetyNet API and
 * registers this activity for its connection callbacks, which do nothing here.
 */
package com.branerix.xm.android.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.branerix.xm.android.common.Constants;

/**
 * Use this activity to add functions apply all activities.
 */

public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Block screenshots unless screen capturing is allowed.
        if (Constants.isAllowScreenCapturing(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // For SafetyNet API
        new GoogleApiClient.Builder(this)
                .addApi(SafetyNet.API)
                .addConnectionCallbacks(this)
                .build();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The setting is read again on restart, so a change made while this activity was stopped
        // takes effect when it comes back to the foreground.
        if (Constants.isAllowScreenCapturing(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * These empty callbacks are required by ConnectionCallbacks; nothing happens on connect or on
     * suspend.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

}
