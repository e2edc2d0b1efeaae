/*
 * Fades the logo in over 2.5 seconds. When the fade ends, it opens LoginActivity with a custom
 * transition and finishes itself, so Back does not return here. Before the animation starts,
 * onCreate passes the external cache directory to Constants as the log file location. The class
 * also holds Play services helpers: a SafetyNet attestation request plus a GoogleApiClient built
 * with this activity as its connection callbacks, a security provider update check, and a Verify
 * Apps status check. These report their results through logs or toasts.
 */
package com.branerix.xm.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.branerix.xm.android.common.Constants;

public class SplashActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Fade length in milliseconds. It is also how long the splash stays before LoginActivity
     * opens.
     */
    private static final int ANIMATION_DURATION = 2500;

    private ImageView logoView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_splash);

        logoView = (ImageView) findViewById(R.id.logoImageView);

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, LoginActivity.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.overridePendingTransition(R.anim.splash_in_view, R.anim.splash_out_view);
                // Finishing takes the splash off the back stack.
                SplashActivity.this.finish();
            }
        });
        // Runs before the animation starts, so the log directory is set before LoginActivity can
        // open.
        Constants.initLogFileDir(getExternalCacheDir());
        logoView.setAnimation(animation);
        animation.start();

    }

    /**
     * Attestation is requested only when Play services report SUCCESS. Its listeners are
     * registered with this activity, so they are removed when the activity stops. The
     * GoogleApiClient is built in either case, with this class as the receiver of onConnected and
     * onConnectionSuspended.
     */
    protected synchronized void buildGoogleApiClient(Context context) {
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)== ConnectionResult.SUCCESS){
            SafetyNetClient client = SafetyNet.getClient(this);
            Task<SafetyNetApi.AttestationResponse> task = client.attest(new byte[16], "");
            task.addOnSuccessListener(this,
                    response -> {
                        // Indicates communication with the service was successful.
                    })
            .addOnFailureListener(this, e -> {
                // Only failures that are not ApiException are logged, with their message, under
                // the "ContentValues" tag.
                if (e instanceof ApiException) {
                    // An error occurred while communicating with the service.
                    ApiException apiException = (ApiException) e;

                } else {
                    // A different, unknown type of error occurred.
                    Log.d("ContentValues", "Error: " + e.getMessage());
                }
            });
        }

        new GoogleApiClient.Builder(context)
                .addApi(SafetyNet.API)
                .addConnectionCallbacks(this)
                .build();
    }

    /**
     * installIfNeeded runs synchronously and updates the security provider through Play services.
     * Success shows a toast. A repairable failure prints the stack trace and tells the user to
     * update Play services. Unavailable Play services only print the stack trace.
     */
    public void providerInstallerCheck(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);

            Toast.makeText(
                    context,
                    "Provider installed and updated!",
                    Toast.LENGTH_LONG).show();
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            e.printStackTrace();
            Toast.makeText(
                    context,
                    "Provider it outdated. Please update your Google Play Service",
                    Toast.LENGTH_LONG).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Thrown when Google Play Services is not available.
            e.printStackTrace();
        }
    }

    /**
     * Asks SafetyNet whether Verify Apps is on. It logs when the feature is off, when the result
     * is null, or when the request fails, and changes nothing else.
     */
    private void verifyApp(Context context) {
        SafetyNetClient client = SafetyNet.getClient(this);
        Task<SafetyNetApi.VerifyAppsUserResponse> task = client.isVerifyAppsEnabled();
        task.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                SafetyNetApi.VerifyAppsUserResponse result = task1.getResult();
                if (result == null || !result.isVerifyAppsEnabled()) {
                    Log.d("ContentValues", "The Verify Apps feature is disabled.");
                }
            } else {
                Log.e("ContentValues", "A general error occurred.");
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Logging is the only response to connection events.
        Log.d("ContentValues", "buildGoogleApiClient onConnected");

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("ContentValues", "buildGoogleApiClient onConnectionSuspended");

    }
}
