/*
 * Keeps a Google Play services integration background service running, reacts to its local
 * broadcasts, and gives default empty or null implementations of the ChatScreen contract for
 * subclasses to override. onCreate registers connectionReceiver and starts the service.
 * ensureServiceStarted uses the created flag to start it again on later resumes, and onDestroy
 * unregisters the receiver. Connection and location-settings failures arrive as broadcasts or
 * through resolveConnectionError and launch a Play services resolution with request code 1111 or
 * 1112. onActivityResult then clears the connectionResolving or locationResolving guard and starts
 * the service again. checkForUpdate compares the app's version name with a remote config value and
 * may show a blocking or an optional update dialog.
 */
package com.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.View;
import android.widget.ImageView;

import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jirbo.adcolony.AdColonyAdapter;
import com.ui.MessageLimiter;
import com.ui.ChatContracts.AdController;
import com.ui.ChatContracts.Checkable;
import com.ui.ChatContracts.DialogListener;
import com.ui.ChatContracts.ChatScreen;
import com.ui.ChatContracts.ValueListener;
import com.ui.components.SnackbarManager;
import com.ui.components.fragments.ChatTabsFragment;
import com.ui.components.fragments.ProfileHeaderController;
import com.ui.editprofile.EditProfileActivity;
import com.ui.map.MapHandler;
import com.ui.map.UserMarker;
import com.selralix.socialafire.GoogleAnalyticsApplication;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.HashMap;

public abstract class BaseGoogleActivity extends FacebookSyncHelper implements ChatScreen {
    private final static String logTag = BaseGoogleActivity.class.getName();

    /**
     * Checked for null in onDestroy, where tracking is stopped before the activity goes away.
     */
    private com.facebook.AccessTokenTracker accessTokenTracker = null;
    private boolean created = false;
    /**
     * True between onPause and onResume. While it is true, the receiver drops Play services
     * connection errors instead of launching resolution UI.
     */
    private boolean paused = false;
    /**
     * Stops a second connection resolution or error dialog from being launched. It is set when one
     * starts and cleared only in onActivityResult for request code 1111.
     */
    private boolean connectionResolving = false;
    /**
     * The same kind of guard for the location-settings resolution. It is cleared in
     * onActivityResult for request code 1112, or when starting the resolution throws.
     */
    private boolean locationResolving = false;
    /**
     * Created lazily by showProgressDialog and reused afterwards. hideProgressDialog dismisses it,
     * and onDestroy calls hideProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Lets the caller of this activity see RESULT_FIRST_USER when the activity finishes because
     * Play services could not connect. It is used when the receiver's error dialog is cancelled.
     */
    private void setFirstUserResult() {
        setResult(RESULT_FIRST_USER);
    }
    private void ensureServiceStarted() {
        // Runs on creation and on each resume except the first resume right after onCreate; either
        // starts the integration service with type 5 or, if it is already initialized, calls
        // requestShutdown on the getInstance result.
        if (!created) {
            if (!GooglePlayServiceIntegration.isInitialized()) {
                startIntegrationService(5);
            } else {
                XmppServiceHandler.getInstance().requestShutdown();
            }
        }
        created = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change the activity handles itself sends another start request of
        // type 5, the same type ensureServiceStarted sends.
        startIntegrationService(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these six actions reach connectionReceiver. It is registered with the local
        // broadcast manager of the application context, so it sees in-process broadcasts only, and
        // onDestroy must unregister it from the same manager.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ServiceActions.NOTIFY_GOOGLE_PLAY_SERVICE_CONNECTION);
        intentFilter.addAction(ServiceActions.ACTION_GET_LOCATION_RESPONSE);
        intentFilter.addAction(ServiceActions.NOTIFY_FB_ACCESS_TOKEN_EXPIRED);
        intentFilter.addAction(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS);
        intentFilter.addAction(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING);
        intentFilter.addAction(ServiceActions.NOTIFY_LOCATION_SETTINGS_STATUS);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionReceiver,
                intentFilter);
        ensureServiceStarted();
        // Set only after ensureServiceStarted has run and cleared the flag, so the first onResume
        // after creation sees created == true and skips a second start, while every later onResume
        // runs it.
        created = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are the request codes this class passes: 1111 for connection resolution, 1112 for
        // location settings, 1113 from openUrl. Other codes, such as 563 from openProfile, are
        // only forwarded to super.
        switch (requestCode) {
            case 1111:
                // Cleared before the restart, so a new failure broadcast from the restarted
                // service can start another resolution.
                connectionResolving = false;
                if (resultCode == RESULT_OK) {
                    Logger.logInfo(logTag + ":: onActivityResult(): Connection problem resolved");
                    // Type 0 is also the start type used when launching a resolution throws.
                    startIntegrationService(0);
                } else {
                    Logger.logInfo(logTag + ":: onActivityResult(): Connection problem Unresolved");
                    // Stops the service before the restart below, so the unresolved path always
                    // goes through a stop and then a start.
                    stopIntegrationService();
                    //To restart the service
                    startIntegrationService(0);
                }
                break;

            case 1112:
                // Any result other than RESULT_CANCELED, including RESULT_OK, restarts the service
                // with type 3, the type startLocationService sends.
                switch (resultCode) {
                    case RESULT_CANCELED:
                        Logger.logError(logTag + " FIXME :: USer cancelled location settings change");
                        break;
                    default:
                        Logger.logError(logTag + " Result Code :: " + resultCode + " starting location service");
                        //To restart the service
                        startIntegrationService(3);
                        break;
                }
                // Cleared for both outcomes, so a later NOTIFY_LOCATION_SETTINGS_STATUS broadcast
                // can prompt again.
                locationResolving = false;
                break;

            case 1113:
                // Coming back from the page opened by openUrl repeats the update check. A user who
                // returns without updating sees the dialog again if the installed version is still
                // older.
                checkForUpdate();
                break;
        }

        // Always forwarded, so the parent class still gets every result, including the codes
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the action string and ignores every broadcast once the activity is finishing.
     */
    private WakefulBroadcastReceiver connectionReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                Logger.logVerbose(logTag + ":: Action triggered :: " + intent.getAction());

                if (intent.getAction().equals(ServiceActions.NOTIFY_GOOGLE_PLAY_SERVICE_CONNECTION)) {
                    // A connection broadcast counts as a failure only when it carries both the
                    // status code and the PendingIntent. Without them it is ignored here.
                    if (intent.hasExtra(ServiceActions.EXTRA_NOTIFY_FAILED_STATUS_CODE) &&
                            intent.hasExtra(ServiceActions.EXTRA_NOTIFY_FAILED_INTENT)) {
                        if (paused) {
                            Logger.logError(logTag + " :: Ignore connection error broadcast since paused. ");
                        } else if (connectionResolving == false) {
                            int errorCode = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_FAILED_STATUS_CODE, 0);
                            PendingIntent errorPendingIntent = intent.getParcelableExtra(ServiceActions.EXTRA_NOTIFY_FAILED_INTENT);
                            // The code and PendingIntent are rebuilt into a ConnectionResult so
                            // that hasResolution and startResolutionForResult can be used, as in
                            // resolveConnectionError.
                            ConnectionResult connectionResult = new ConnectionResult(errorCode, errorPendingIntent);

                            if (connectionResult.hasResolution()) {
                                Logger.logError(logTag + ":: Google play service connection error is resolvable. Error = " + errorCode);
                                try {
                                    // Set before the launch, and cleared again only by
                                    // onActivityResult for 1111.
                                    connectionResolving = true;
                                    connectionResult.startResolutionForResult(BaseGoogleActivity.this, 1111);
                                } catch (IntentSender.SendIntentException e) {
                                    //To restart the service
                                    startIntegrationService(0);
                                }
                            } else {
                                // With no resolution, the service is stopped and the Play services
                                // error dialog is shown. Cancelling the dialog finishes the
                                // activity with RESULT_FIRST_USER.
                                stopIntegrationService();
                                GoogleApiAvailability.getInstance().showErrorDialogFragment(BaseGoogleActivity.this,
                                        errorCode, 1111,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // And user canceled the dialog
                                                setFirstUserResult();
                                                Logger.logError(logTag + ":: Unfortunately Google play service not connected for us");
                                                finish();
                                            }
                                        }
                                );
                                connectionResolving = true;
                            }
                        }
                    }
                } else if (intent.getAction().equals(ServiceActions.ACTION_GET_LOCATION_RESPONSE)) {
                    Logger.logInfo(logTag + ":: Received Location form Backend");
                    // The coordinates are only logged. latLon[0] is the latitude and latLon[1] the
                    // longitude, so the array must hold at least two values whenever the flag is
                    // true.
                    boolean isLocationAvailale = intent.getBooleanExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, false);
                    if (isLocationAvailale) {
                        double[] latLon = intent.getDoubleArrayExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG);
                        Logger.logInfo(logTag + ":: latitude = " + latLon[0] + " longitude = " + latLon[1]);
                    } else {
                        Logger.logError(logTag + ":: Location not found cannot continue using application");
                    }
                } else if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS)) {
                    Logger.logVerbose(logTag + ":: XMPP Login Status received");
                    // When both extras are present, the login extra wins and the delete extra is
                    // not read.
                    if (intent.hasExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN)) {
                        boolean isAuthFailure = intent.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false);
                        int errorCode = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, 0);
                        boolean connected = intent.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_AUTHENTICATED, false);
                        onXmppStatus(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS, isAuthFailure, errorCode, connected);
                    } else if (intent.hasExtra(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE)) {
                        boolean isAuthFailure = intent.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, false);
                        int errorCode = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, 0);
                        // The delete extra's key is passed as the action, because that is the
                        // string onXmppStatus compares against. connected is always false for this
                        // case.
                        onXmppStatus(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, isAuthFailure, errorCode, false);
                    }
                } else if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
                    // Passes isAuthFailure true with error code 0. The base onXmppStatus ignores
                    // this action, so only an override reacts to it.
                    onXmppStatus(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING, true, 0, false); //Just trigger the rest of the sequence
                } else if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
                    onXmppStatus(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING, true, 0, false); //Just trigger the rest of the sequence
                } else if (intent.getAction().equals(ServiceActions.NOTIFY_LOCATION_SETTINGS_STATUS)) {
                    // The location-settings Status comes under the same extra key that connection
                    // broadcasts use for the failed PendingIntent.
                    Status status = intent.getParcelableExtra(ServiceActions.EXTRA_NOTIFY_FAILED_INTENT);
                    if (status != null) {
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    if (locationResolving == false) {
                                    status.startResolutionForResult(BaseGoogleActivity.this, 1112);
                                        locationResolving = true;
                                    }
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                    locationResolving = false;
                                }
                                break;
                            // Other status codes, such as success, leave the switch with no
                            // action.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                Logger.logError(logTag + " Settings Irrecoverable : Location settings can't be changed.");
                                break;
                        }
                    }
                } else {
                    Logger.assertTrue(false, logTag + ":: FIXME:: Intent filter should not make it to hit Intent Action = " + intent.getAction());
                }
            }
        }
    };

    /**
     * Sends ACTION_START_SERVICE to GooglePlayServiceIntegration with the given type in
     * ACTION_TYPE. This class uses types 0, 3 and 5, and the service decides what each type does.
     */
    public void startIntegrationService(int type) {
        Logger.logInfo(logTag + ":: serviceStart() Entry with code " + type);
        Intent intent = new Intent(getApplicationContext(), GooglePlayServiceIntegration.class);
        intent.putExtra(ServiceActions.ACTION_TYPE, type);
        intent.setAction(ServiceActions.ACTION_START_SERVICE);
        startService(intent);
        Logger.logInfo(logTag + ":: serviceStart() Exit for code " + type);
    }

    /**
     * Sends a stop request with type 1 in ACTION_TYPE. stopService picks the service by its
     * component, so the extra and the action do not change which service stops.
     */
    protected void stopIntegrationService() {
        Logger.logInfo(logTag + ":: serviceStop() Entry");
        Intent intent = new Intent(getApplicationContext(), GooglePlayServiceIntegration.class);
        intent.putExtra(ServiceActions.ACTION_TYPE, 1);
        intent.setAction(ServiceActions.ACTION_STOP_SERVICE);
        stopService(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the receiver while the rest of the teardown
        // runs.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);

        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
            Logger.logVerbose("AccessTokenTracking stopped");
        }

        // Dismissed here so the dialog does not outlive the activity's window.
        hideProgressDialog();
        // getRewardedVideoAd is called a second time for the null check. The ad is destroyed only
        // when a non-null one is returned.
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        if(getRewardedVideoAd() != null) {
            rewardedVideoAd.destroy(this);
        }
        super.onDestroy();
    }

    /**
     * Hook for XMPP status broadcasts. The base version acts only on the delete action with
     * isAuthFailure true, and then clears the user data through AppHelper. An override must call
     * super to keep that behaviour.
     */
    protected void onXmppStatus(String action, boolean isAuthFailure, int errorCode, boolean connected) {
        if (action.equals(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE)) {
            if (isAuthFailure) {
                // Log out whenever the user delete notification arrives, regardless of the connected status
                Logger.logError("onXMPPStatus:: EXTRA_NOTIFY_XMPP_DELETE detected. Logout facebook and show login screen");
                final AppHelper sAppHelper = AppHelper.getInstance(this);
                sAppHelper.clearUserData(true);
            }
        }
    }

    /**
     * Reads the stored ConnectionResult from GooglePlayServiceIntegration instead of waiting for a
     * broadcast, and handles it the way the receiver does. It does nothing while the client is
     * idle, while a resolution is pending, or when no result is stored.
     */
    protected void resolveConnectionError() {
        if (!GooglePlayServiceIntegration.isClientIdle()) {
            final ConnectionResult connectionResult = GooglePlayServiceIntegration.getConnectionResult();
            if (connectionResolving == false && connectionResult != null) {
                // Cleared before acting, so the same stored failure is not handled again on a
                // later call.
                GooglePlayServiceIntegration.clearConnectionResult();
                if (connectionResult.hasResolution()) {
                    Logger.logError(logTag + ":: Google play service connection error is resolvable. Error = " + connectionResult.getErrorMessage());
                    try {
                        connectionResolving = true;
                        connectionResult.startResolutionForResult(BaseGoogleActivity.this, 1111);
                    } catch (IntentSender.SendIntentException e) {
                        startIntegrationService(0);
                    }
                } else {
                    stopIntegrationService();
                    GoogleApiAvailability.getInstance().showErrorDialogFragment(BaseGoogleActivity.this,
                            connectionResult.getErrorCode(), 1111,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // And user canceled the dialog
                                    Logger.logError(logTag + ":: Unfortunately Google play service not connected for us");
                                    // The caller sees RESULT_FIRST_USER, the same result that
                                    // setFirstUserResult sets.
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                }
                            }
                    );
                    // Set after the dialog is shown, so later calls and broadcasts are ignored
                    // until onActivityResult runs for 1111.
                    connectionResolving = true;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so error broadcasts that arrive during the pause are dropped
        // by the receiver.
        paused = true;
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        if(getRewardedVideoAd() != null) {
            // Pausing and resuming the ad follows the activity lifecycle, and destroying it
            // follows in onDestroy.
            rewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so broadcasts are handled again as soon as the activity
        // resumes.
        paused = false;
        super.onResume();
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        if(getRewardedVideoAd() != null) {
            rewardedVideoAd.resume(this);
        }
        // Runs last. On the first resume after onCreate, it only clears the created flag.
        ensureServiceStarted();
    }

    protected void openUrl(String url) {
        // Opens the URL in whatever app handles ACTION_VIEW. Request code 1113 sends the return
        // back to checkForUpdate.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1113);

    }

    protected void checkForUpdate() {
        getState().fetchConfig(new FirebaseConfigHelper.SyncCallback() {
            @Override
            public void onResult(boolean result) {
                boolean updateAvailable = false;
                boolean forceUpdate = false;
                String availableVersionStr = null;
                // When the fetch fails, no dialog is shown and onRemoteConfigFetched is not
                // called.
                if (result) {
                    try {
                        String availableClientVersion = getState().getAvailableAppVersion();
                        availableVersionStr = availableClientVersion;
                        String currentClientVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                        String[] currentClientVersions = currentClientVersion.split("\\.");
                        String[] availableClientVersions = availableClientVersion.split("\\.");

                        // Newer major or minor versions force the update, a newer QC version only offers it
                        do {
                            int availableMajorVersion;
                            int currentMajorVersion;
                            // The version names must have at least four dot-separated parts and
                            // the same part count on both sides; otherwise the check is skipped.
                            if (availableClientVersions.length > 3 && availableClientVersions.length == currentClientVersions.length) {
                                availableMajorVersion = Integer.parseInt(availableClientVersions[0]);
                                currentMajorVersion = Integer.parseInt(currentClientVersions[0]);
                                Logger.logInfo(logTag + "CheckUpdate:: availableMajorVersion = " + availableMajorVersion + " currentMajorVersion = " + currentMajorVersion);
                                if (availableMajorVersion > currentMajorVersion) {
                                    updateAvailable = true;
                                    forceUpdate = true;
                                    break;
                                } else if (currentMajorVersion > availableMajorVersion) {
                                    break;
                                }
                            } else {
                                Logger.logError(logTag + "CheckUpdate:: Illegal version name string either in server or client side. Ignoring check for update");
                                break;
                            }

                            int availableMinorVersion = Integer.parseInt(availableClientVersions[1]);
                            int currentMinorVersion = Integer.parseInt(currentClientVersions[1]);
                            Logger.logInfo(logTag + "CheckUpdate:: availableMinorVersion = " + availableMinorVersion + " currentMinorVersion = " + currentMinorVersion);
                            if (availableMinorVersion > currentMinorVersion) {
                                updateAvailable = true;
                                forceUpdate = true;
                                break;
                            } else if (currentMinorVersion > availableMinorVersion) {
                                break;
                            }

                            int availableQCVersion = Integer.parseInt(availableClientVersions[2]);
                            int currentQCVersion = Integer.parseInt(currentClientVersions[2]);
                            Logger.logInfo(logTag + "CheckUpdate:: availableQCVersion = " + availableQCVersion + " currentQCVersion = " + currentQCVersion);
                            if (availableQCVersion > currentQCVersion) {
                                updateAvailable = true;
                                break;
                            } else if (currentQCVersion > availableQCVersion) {
                                break;
                            }

                            try {
                                //Extract 4th version part
                                String[] availableClientVersionStrings = availableClientVersions[3].split(" ");
                                String[] currentClientVersionStrings = currentClientVersions[3].split(" ");

                                int availableInternalVersion = Integer.parseInt(availableClientVersionStrings[0]);
                                int currentInternalVersion = Integer.parseInt(currentClientVersionStrings[0]);
                                Logger.logInfo("currentInternalVersion = " + currentInternalVersion + " availableInternalVersion = " + availableInternalVersion);
                                if (currentInternalVersion < availableInternalVersion) {
                                    onUpdateVersionFound(availableVersionStr);
                                }
                            } catch (Exception e) {
                                //Ignore the error
                                Logger.logException(e);
                            }
                        } while (false);
                        Logger.logInfo(logTag + "CheckUpdate:: updateAvailable = " + updateAvailable + " forceUpdate = " + forceUpdate);

                        // For a forced update the dialog cannot be cancelled. The positive button
                        // opens the update URL, and the negative button finishes the activity.
                        if (forceUpdate) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(asContext())
                                    .setTitle(R.string.app_update_critical_title)
                                    .setMessage(getString(R.string.app_update_critical_message, availableVersionStr));
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.app_update_critical_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openUrl(getState().getAppUpdateUrl());
                                            dialog.dismiss();

                                        }
                                    }
                            );
                            builder.setNegativeButton(R.string.app_update_critical_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                            );
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (updateAvailable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(asContext())
                                    .setTitle(R.string.app_update_available_title)
                                    .setMessage(getString(R.string.app_update_available_message, availableVersionStr));

                            builder.setPositiveButton(R.string.app_update_available_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openUrl(getState().getAppUpdateUrl());
                                            dialog.dismiss();

                                        }
                                    }
                            );
                            builder.setNegativeButton(R.string.app_update_available_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(e);
                    }
                    // Runs after every outcome of the version check, including missing package
                    // info, as long as the fetch succeeded.
                    onRemoteConfigFetched(getState().isOtherSigninOptionsEnabled());
                } else {
                    Logger.logError(logTag + "CheckUpdate:: Failed to fetch remote config from server");
                }


            }
        }, true);
    }

    /**
     * Empty hook that receives the remote config's other sign-in options flag after each
     * successful fetch.
     */
    protected void onRemoteConfigFetched(boolean otherSigninOptionsEnabled) {

    }

    /**
     * Empty hook called when only the fourth version part is newer.
     */
    protected void onUpdateVersionFound(String availableVersion) {
    }

    /**
     * The empty methods from here on are no-op defaults. Methods such as getUserHeader, getUser
     * and getMapHandler return null from this class.
     */
    @Override
    public void onFailure(String text) {
        // no op
    }

    @Override
    public void onDeepLinkReceived(String msgId, boolean flagged) {
        //no op
    }

    @Override
    public void onStatusError(Status status) {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        //no op
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public int getNavigationState() {
        return 0;
    }

    @Override
    public void setUnreadMenuVisibility(int which, boolean typing) {

    }

    @Override
    public FirebaseConfigHelper getState() {
        return GoogleAnalyticsApplication.getRemoteConfig();
    }

    @Override
    public void updateToolbarProfile(com.welvelix.client.listener.ContactPrivacyManager.CachedProfile record, UserMarker marker) {

    }

    @Override
    public ProfileHeaderController getUserHeader() {
        return null;
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void addUser(UserMarker marker) {

    }
    @Override
    public void onStatusChanged(int titleRes) {
    }

    @Override
    public void dismiss() {
        //no op
    }

    @Override
    public void addDialogListener(DialogListener listener) {

    }

    @Override
    public void removeDialogListener(DialogListener listener) {

    }

    @Override
    public void removeItem(int pos) {

    }

    @Override
    public void setCheckable(Checkable checkable) {

    }

    /**
     * Shows the shared progress dialog, creating it on first use; it is not shown while finishing.
     * hideProgressDialog hides it.
     */
    @Override
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        if (!isFinishing())
            progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden, which lets
        // onDestroy call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void startBackgroundService() {
        // Uses type 5, the same start type as onCreate and the later resumes.
        startIntegrationService(5);
    }

    @Override
    public void onDataChanged(int value) {
        //no op
    }

    @Override
    public void onSessionReset() {

    }

    @Override
    public void animateDim(float dim, boolean shouldAnimate, boolean shouldClearDrag, boolean isVisible) {

    }

    public void startLocationService() {
        // Type 3 is also sent when the location settings dialog returns with any result other than
        // cancel.
        startIntegrationService(3);
    }

    @Override
    public UserMarker getUser(String userId) {
        return null;
    }

    @Override
    public HashMap<String, UserMarker> getUsers() {
        return null;
    }

    @Override
    public void removeUser(String userId) {

    }

    @Override
    public com.welvelix.client.listener.ContactPrivacyManager.CachedProfile getUserProfile(String uuid) {
        return null;
    }

    @Override
    public void requestSnackbar(int subtitle) {

    }

    @Override
    public void registerSnackbar(int actionRes, Snackbar snackbar, boolean isColored, ValueListener listener) {

    }

    @Override
    public void hideSnackbars() {

    }

    @Override
    public void setPanelView(int id, View view) {

    }

    @Override
    public void setTouchListener(int toolbar, View.OnTouchListener handleTouch) {
        //no op
    }

    @Override
    public void setDragOffset(float dimAmount) {

    }

    @Override
    public void addSnackbarListener(SnackbarManager.SnackbarListener l) {

    }

    @Override
    public void removeSnackbarListener(SnackbarManager.SnackbarListener l) {

    }

    @Override
    public View getSnackbarView() {
        return null;
    }

    @Override
    public int getPageIndex() {
        return -1;
    }

    @Override
    public com.welvelix.client.listener.ContactPrivacyManager.CachedProfile getCurrentProfile() {
        // The stored user UUID is null when no preference is saved, and it is passed to
        // createProfile as it is.
        String userUid = UserPrefs.getStringPreference(this, UserPrefs.USER_UUID, null);
        return UserPrefs.createProfile(userUid, this);
    }

    @Override
    public void openProfile(com.welvelix.client.listener.ContactPrivacyManager.CachedProfile info, int position, boolean fromSelf) {
        // Opens EditProfileActivity for a result with request code 563, which onActivityResult
        // here only forwards to super.
        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("intent_data_user_profile_bundle", info);
        intent.putExtra("IS_SELF", fromSelf);
        // getUser returns null in this class, so the marker branch runs only when markers are
        // supplied. It then also needs getMapHandler to return a handler for the user's own
        // position.
        UserMarker marker = getUser(info.getUserId());
        if (marker != null) {
            // SphericalUtil returns metres between the own position and the marker's location. For
            // example, 2500 m is stored under LATLNG as 2.5.
            LatLng position1 = getMapHandler().getSelfPosition();
            intent.putExtra("ONLIESTATUS", marker.hasUserPicture());
            intent.putExtra("LASTSEEN", marker.getUser().getLastSeen());
            // Distance in kilometres
            intent.putExtra("LATLNG", SphericalUtil.computeDistanceBetween(position1, marker.getLocation()) / 1000.0);
        } else if (fromSelf) {
            // Viewing your own profile without a marker marks it online and uses the current time
            // for LASTSEEN. Another user's profile without a marker gets neither extra.
            intent.putExtra("ONLIESTATUS", true);
            // LASTSEEN is a long timestamp for the user's own profile and for others alike.
            intent.putExtra("LASTSEEN", System.currentTimeMillis());
        }
        intent.putExtra("VIEW_POS", position);
        startActivityForResult(intent, 563);
    }

    /**
     * Set by setTabPosition and used by getTabColor as the tab index for
     * ChatTabsFragment.getTabColor.
     */
    int position;

    public RewardedVideoAd getRewardedVideoAd() {
        // Returns null here, and each ad method in this class checks for null and then does
        // nothing.
        return null;
    }

    @Override
    public boolean isReady() {
        // Shows the ad when it is loaded and returns true. In both outcomes it starts loading
        // another ad, so a miss now can succeed on a later call.
        boolean shown = false;
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        if(rewardedVideoAd != null) {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
                shown = true;
                loadRewardedVideoAd();
            } else {
                Logger.logError(logTag + " Rewarded Video Ad not loaded ");
                loadRewardedVideoAd();
            }
        }
        return shown;
    }

    @Override
    public boolean isRewarded() {
        // Only reports whether an ad is loaded, without showing it. A false result also starts a
        // load.
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        boolean rewarded = rewardedVideoAd != null && rewardedVideoAd.isLoaded();
        if(!rewarded) {
            loadRewardedVideoAd();
        }
        return rewarded;
    }

    public void loadRewardedVideoAd() {
        RewardedVideoAd rewardedVideoAd = getRewardedVideoAd();
        // Skips the load when an ad is already loaded. The request uses the ad unit id resource
        // and buildAdRequest(false).
        if(rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
            Logger.logVerbose(logTag + " loading rewarded video ad");
            rewardedVideoAd.loadAd(getString(R.string.friend_enabled_reward_ad_unit_id),
                    buildAdRequest(false)
            );
        }
    }

    @Override
    public AdRequest buildAdRequest(boolean important) {
        // Request for adds
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // This bundle goes to the InMobi adapter even when it is empty. AGE, CITY and COUNTRY are
        // added only when getInfo returns a record.
        Bundle bundle = new Bundle();
        AdController.MessageRecord recordMessage = getInfo();
        if (recordMessage != null) {
            if (recordMessage.birthday != null) {
                adRequestBuilder.setBirthday(recordMessage.birthday);
            }

            adRequestBuilder.setLocation(recordMessage.location);
            // Any gender other than female, ignoring case, is sent as male. gender must be
            // non-null whenever a record exists.
            adRequestBuilder.setGender(recordMessage.gender.equalsIgnoreCase("female") ? AdRequest.GENDER_FEMALE : AdRequest.GENDER_MALE);
            bundle.putString("AGE", String.valueOf(recordMessage.age));
            if (recordMessage.city != null)
                bundle.putString("CITY", recordMessage.city);
            if (recordMessage.country != null)
                bundle.putString("COUNTRY", recordMessage.country);
        }

        adRequestBuilder.addNetworkExtrasBundle(InMobiAdapter.class, bundle);
        com.jirbo.adcolony.AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
        // The AdColony extras are built after the zone id is set on the static builder, and they
        // are attached under the AdColony adapter separately from the InMobi bundle.
        Bundle adColonyExtras = com.jirbo.adcolony.AdColonyBundleBuilder.build();
        adRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, adColonyExtras);
        return adRequestBuilder.build();
    }

    @Override
    public void applyToolbarColor(int color, boolean skipDragHandle) {
        // setStatusBarColor exists only from API 21, hence the version check. The toolbar, app bar
        // and tabs below are tinted only when the layout contains them.
        if (AppHelper.isLollipopOrNewer()) {
            getWindow().setStatusBarColor(color);
        }

        if (findViewById(R.id.main_toolbar) != null) {
            View toolbar = findViewById(R.id.main_toolbar);
            toolbar.setBackgroundColor(color);
        }
        View appBarLayout  = findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(color);
        }
        TabLayout mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        if (mTabLayout != null) {
            mTabLayout.setBackgroundColor(color);
        }
        // Unlike the views above, the drag handle image is not null-checked, so a caller passing
        // false needs a layout that contains chatListDragButton.
        if (!skipDragHandle) {
            Drawable drawable = AppHelper.tintDrawableColor(asContext(), R.drawable.handle_l, color);
            final ImageView image = (ImageView) findViewById(R.id.chatListDragButton);
            image.setImageDrawable(drawable);
        }
    }

    public Fragment getCurrentPage() {
        return null;
    }

    @Override
    public int getTabColor() {
        // Uses the index last passed to setTabPosition, or 0 before any call.
        return ChatTabsFragment.getTabColor(this, position);
    }

    @Override
    public void setTabPosition(int ri) {
        this.position = ri;
    }

    @Override
    public AdController.MessageRecord getInfo() {
        // Returns null here, so buildAdRequest adds no targeting data from this class.
        return null;
    }

    @Override
    public void updateInfo(AdController.MessageRecord result) {
        //no op
    }

    @Override
    public void setUnreadNearbyCount(int y) {
        //no op
    }

    @Override
    public void setUnreadFriendsCount(int status1) {
        //no op
    }

    @Override
    public RewardItem getReward() {
        return null;
    }

    @Override
    public MapHandler getMapHandler() {
        // Returns null here. openProfile calls it only when getUser returns a marker.
        return null;
    }

    @Override
    public MessageLimiter getHeader() {
        return null;
    }
}
