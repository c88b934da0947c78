/*
 * Runs as a sticky background service that keeps an XMPP connection in step with the network and
 * app visibility, and answers location requests. Start commands, connectivity and Play services
 * callbacks, and screen-off and memory-trim events become numbered Message codes handled in
 * posting order by ServiceHandler on one background HandlerThread. The first handled message
 * creates the XmppServiceHandler singleton, and most codes then build and connect a static
 * GoogleApiClient with the location and places APIs that the location methods use. Fixes from the
 * fused provider, from pending-intent updates or from stored preferences reach the UI as local
 * broadcasts. Code 1 disconnects everything and quits the thread, which onDestroy waits for.
 */
package com.welvelix.client.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.firebase.crash.FirebaseCrash;
import com.talmetec.Analytics;
import com.device.DeviceIdProvider;
import com.ui.NotificationHandler;
import com.welvelix.client.chat2.AccountSessionBase;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service2.XmppServiceHandler;

import java.io.File;

public class GooglePlayServiceIntegration extends Service implements ComponentCallbacks2, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, XmppServiceCallback, SystemNotificationHandler.LocationListener2 {
    /**
     * Static and exposed through getApiClient. The handler creates it on the first message whose
     * code is not 1, 2 or 4, and code 1 sets it back to null.
     */
    private static GoogleApiClient apiClient = null;
    /**
     * Holds the last failed Play services connection result for getConnectionResult; onConnected
     * and clearConnectionResult reset it to null.
     */
    private static ConnectionResult connectionResult;
    /**
     * True from the moment the handler creates the XmppServiceHandler instance until code 1
     * releases it; onTaskRemoved schedules its restart alarm only while this is true.
     */
    private static boolean initialized = false;
    /**
     * Pending intent of the current periodic location request, kept so that code 1 can remove
     * exactly those updates.
     */
    private PendingIntent locationIntent = null;
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver ();
    /**
     * Starts true, so a freshly started service counts as in background until setStatus(false,
     * ...) runs, for example through a code 5 message.
     */
    private boolean inBackground = true;

    /**
     * Instance of ServiceHandler class ServiceHandler handles all the requests on dedicated
     * HandlerThread.
     */
    private ServiceHandler handler = null;

    /**
     * Work thread to perform long running jobs
     */
    private HandlerThread handlerThread = null;


    public static GoogleApiClient getApiClient () {
        return apiClient;
    }

    public static boolean isClientIdle () {
        // True when no client exists, or when the client is connected or connecting; false only
        // for an existing client that is neither.
        return apiClient == null || apiClient.isConnected () || apiClient.isConnecting ();
    }

    public static ConnectionResult getConnectionResult () {
        return connectionResult;
    }

    public static void clearConnectionResult () {
        connectionResult = null;
    }

    public static boolean isInitialized () {
        return initialized;
    }

    @Override
    public void onConnectivityChanged () {
        // Posted without an obj, so handling it rechecks connectivity without changing the
        // background flag.
        handler.sendEmptyMessage (4);
    }

    /**
     * -1 means no usable network. Real network types are never negative, so the first connection
     * after a drop always goes through disconnect first.
     */
    private int lastNetworkType = -1;

    /**
     * Connects XMPP only when a network is connected and either the app is in foreground or the
     * handler reports a pending sync; in every other case it disconnects and resets
     * lastNetworkType to -1. The result reflects only the network, so a connected network while in
     * background with no pending sync returns true even though XMPP was just disconnected.
     */
    public boolean checkConnectivity () {
        Logger.logVerbose (" XMPP:: NETTEST:: Connectivity/AppBackground modified isAppInBackground = " + inBackground);
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext ().getSystemService (CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo ();
        if (activeNetwork != null && activeNetwork.isConnected () && (!inBackground || XmppServiceHandler.getInstance ().hasPendingSync ())) {
            // A network type change, for example mobile to Wi-Fi, drops the old connection so that
            // connect opens a new one on the current network.
            if (lastNetworkType != activeNetwork.getType ()) {
                XmppServiceHandler.getInstance ().disconnect ();
            }
            lastNetworkType = activeNetwork.getType ();
            // Without stored credentials the network type is still remembered, but neither the
            // analytics properties nor the connection are touched.
            boolean canLogin = XmppServiceHandler.getInstance ().hasCredentials ();
            Logger.logVerbose (" XMPP:: NETTEST:: We are connected. Network Info = " + activeNetwork.toString () + " canLogin = " + canLogin);
            if (canLogin) {
                Analytics.setNetworkUserProperties(getApplicationContext(),DeviceIdProvider.getDeviceId(getApplicationContext()),XmppServiceHandler.getInstance ().getUsername());
                XmppServiceHandler.getInstance ().connect ();
            }
        } else {
            Logger.logVerbose (" XMPP:: NETTEST:: We got disconnected from internet or went into background");
            XmppServiceHandler.getInstance ().disconnect ();
            lastNetworkType = -1;
        }
        return activeNetwork != null && activeNetwork.isConnected ();
    }

    @Override
    public void onLocationResult2 (Intent intent) {
        try {
            // A null intent is treated like an intent without a result: both fall back to the
            // stored coordinates.
            LocationResult locationResult = intent != null ? LocationResult.extractResult (intent) : null;
            if (locationResult == null) {
                Logger.logWarning (" Service:: :: Location is not available very unlikely");
                restoreStoredLocation ();
            } else {
                Logger.logInfo (" Service:: :: Location is Available lets push it to UI");
                broadcastLocation (true, locationResult.getLastLocation ().getLatitude (), locationResult.getLastLocation ().getLongitude ());
            }
        } catch (SecurityException se) {
            Logger.assertTrue (false, " Service:: :: FIXME:: Security exception");
        }
    }

    /**
     * Called by the system when the service is first created.
     * <p/>
     * We will initialize logging and create
     * HandlerThread and Handler to work on messages posted to service
     */
    @Override
    public void onCreate () {
        // Logging is set to INFO level, with a log file on external storage whose name includes
        // the package name.
        Logger.setLogLevel (android.util.Log.INFO, false, Environment.getExternalStorageDirectory () + File.separator + "logfile" + "_" + this.getPackageName () + ".txt");

        // All message handling runs on this background-priority thread, so ServiceHandler
        // processes messages one at a time in posting order.
        handlerThread = new HandlerThread (
                "GooglePlayServiceIntegrationThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start ();
        handler = new ServiceHandler (handlerThread.getLooper ());
        Logger.logVerbose (" Service::  GooglePlayServiceIntegration onCreate returning");
        // Registered on the application context, which is why onDestroy unregisters it there.
        screenReceiver.registerScreenReceiver ();
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     *
     * @param intent  Effective Intent Object
     * @param flags   Data of the start request
     * @param startId unique id representing this specific request
     * @return <code>START_STICKY</code>
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // An intent without the action extra, or the null intent a START_STICKY restart can
        // deliver, yields code 0. That code takes the handler's general branch, which refreshes
        // the session and creates or connects the Play services client.
        int action = 0;
        if (intent != null) {
            action = intent.getIntExtra (ServiceActions.ACTION_TYPE, 0);
        }

        Message message = this.handler.obtainMessage (action);
        handler.sendMessage (message);

        //START_STICKY is used for services that are explicitly started and stopped as needed.
        return START_STICKY;
    }

    @Override
    public void onDestroy () {
        // The receiver is unregistered from the same application context that registered it, then
        // code 1 is posted so the teardown runs on the handler thread.
        getApplicationContext ().unregisterReceiver (screenReceiver);
        Message message = this.handler.obtainMessage (1);
        this.handler.sendMessage (message);

        try {
            /**
             * Wait for thread to exit, because we are killing thread in ServiceHandler
             * If we call quit without checking if google play service is connected or not
             * it may not receive message whenever call back returns from google play service.
             */
            handlerThread.join ();
        } catch (InterruptedException e) {
            Logger.logException (e);
        }
    }

    @Override
    public IBinder onBind (Intent intent) {
        // TODO Create a binder
        return null;
    }

    /**
     * The stored coordinates are strings written by broadcastLocation. When either one is missing,
     * an unavailable result with 0, 0 is broadcast instead.
     */
    private void restoreStoredLocation () {
        String latitude = UserPrefs.getStringPreference (getApplicationContext (), UserPrefs.LATITUDE, null);
        String longitude = UserPrefs.getStringPreference (getApplicationContext (), UserPrefs.LONGITUDE, null);
        if (latitude != null && longitude != null) {
            broadcastLocation (true, Double.parseDouble (latitude), Double.parseDouble (longitude));
        } else {
            broadcastLocation (false, 0, 0);
        }
    }

    /**
     * Every available broadcast overwrites the stored coordinates that restoreStoredLocation falls
     * back to; the 0, 0 of an unavailable result is not stored.
     */
    private void broadcastLocation (boolean available, double latitude, double longitude) {
        if (available) {
            UserPrefs.setStringPreference (getApplicationContext (), UserPrefs.LATITUDE, "" + latitude);
            UserPrefs.setStringPreference (getApplicationContext (), UserPrefs.LONGITUDE, "" + longitude);
        }
        Intent notifyIntent = new Intent (ServiceActions.ACTION_GET_LOCATION_RESPONSE);
        // Location responses carry status code 0 and the coordinates as a two-element array,
        // latitude first.
        notifyIntent.putExtra (ServiceActions.EXTRA_NOTIFY_FAILED_STATUS_CODE, 0);
        notifyIntent.putExtra (ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{latitude, longitude});
        notifyIntent.putExtra (ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, available);
        LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (notifyIntent);
    }

    /**
     * Check if Location settings are completed by user.
     * On success location updates are requested, otherwise the failed status
     * is broadcast so that the UI can ask the user to enable location settings.
     */
    private void checkLocationSettings (boolean isOneTimeLocationRequest) {
        // A periodic request first tries the provider's cached last location, and a hit is
        // broadcast at once. A SecurityException leaves foundInCache false.
        boolean foundInCache = false;
        try {
            if (!isOneTimeLocationRequest) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation (apiClient);
                if (lastLocation != null) {
                    foundInCache = true;
                    broadcastLocation (true, lastLocation.getLatitude (), lastLocation.getLongitude ());
                }
            }
        } catch (SecurityException ise) {
            Logger.logException (ise);
        }

        // A periodic request with no cached fix is upgraded to a one-time request. For example,
        // false with a cached fix keeps an 86,400,000 ms (24 hour) interval, an 1,800,000 ms (30
        // minute) fastest interval and balanced power. False without a cached fix, or true, gives
        // 5,000 ms, 1,000 ms and high accuracy.
        isOneTimeLocationRequest = !foundInCache || isOneTimeLocationRequest;
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder ();
        final LocationRequest locationRequest = new LocationRequest ();
        locationRequest.setInterval (isOneTimeLocationRequest ? 5000 : 24 * 60 * 60 * 1000);

        locationRequest.setFastestInterval (isOneTimeLocationRequest ? 1000 : 30 * 60 * 1000);
        locationRequest.setPriority (isOneTimeLocationRequest ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        builder.addLocationRequest (locationRequest);
        builder.setAlwaysShow (true);


        // Any earlier registration of locationListener is removed before the settings check, so
        // repeated requests do not stack one-time listeners.
        LocationServices.FusedLocationApi.removeLocationUpdates (apiClient, locationListener);
        // The final copy lets the anonymous callback read the possibly upgraded flag.
        final boolean requestUpdates = isOneTimeLocationRequest;
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings (apiClient, builder.build ());
        result.setResultCallback (new ResultCallback<LocationSettingsResult> () {
            @Override
            public void onResult (@NonNull LocationSettingsResult result) {
                handleResult (result);
            }

            public void handleResult (@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus ();
                Intent notifyIntent = null;

                switch (status.getStatusCode ()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        try {
                            // A one-time request registers locationListener, which switches to
                            // periodic pending-intent updates after its first fix; a periodic
                            // request goes straight to startLocationUpdates.
                            if (requestUpdates) {
                                LocationServices.FusedLocationApi.requestLocationUpdates (apiClient, locationRequest, locationListener);
                            } else {
                                startLocationUpdates ();
                            }
                        } catch (SecurityException se) {
                            Logger.logException (se);
                        }
                        break;

                    default:
                        // Any status other than SUCCESS is broadcast with its code and the Status
                        // object itself, so the UI can act on it.
                        Logger.logWarning (" Service:: :: Location Settings request failed : " + status.getStatusCode () + " Message : " + status.getStatusMessage ());
                        notifyIntent = new Intent (ServiceActions.NOTIFY_LOCATION_SETTINGS_STATUS);
                        notifyIntent.putExtra (ServiceActions.EXTRA_NOTIFY_FAILED_STATUS_CODE, status.getStatusCode ());
                        notifyIntent.putExtra (ServiceActions.EXTRA_NOTIFY_FAILED_INTENT, status);
                        LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (notifyIntent);
                        break;
                }
            }
        });
    }

    private void startLocationUpdates () {
        try {
            // Uses the same 24 hour interval, 30 minute fastest interval and balanced power as the
            // periodic path of checkLocationSettings.
            LocationRequest locationRequest = new LocationRequest ();
            locationRequest.setInterval (24 * 60 * 60 * 1000);
            locationRequest.setFastestInterval (30 * 60 * 1000);
            locationRequest.setPriority (LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The data Uri joins the package name to the handler class name. With request code 0
            // and FLAG_CANCEL_CURRENT, each call cancels the previous pending intent and builds a
            // new one, which is kept in locationIntent for teardown.
            Intent geoFenceIntent = new Intent ("ACTION", Uri.parse (this.getPackageName () + SystemNotificationHandler.class.getName ()), this.getApplicationContext (), SystemNotificationHandler.class);
            locationIntent = PendingIntent.getBroadcast (getApplicationContext (), 0, geoFenceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates (apiClient, locationRequest, locationIntent);
        } catch (SecurityException se) {
            Logger.logException (se);
        }
    }

    @Override
    public void onConnected (@Nullable Bundle bundle) {
        Logger.logVerbose (" Service:: :: Google play service :: Connected");
        // Clears any stored failure and posts a synthetic SUCCESS result as code 2, so success and
        // failure are both handled by the same branch on the handler thread.
        connectionResult = null;
        handler.sendMessage (handler.obtainMessage (2, new ConnectionResult (ConnectionResult.SUCCESS)));
    }

    @Override
    public void onConnectionSuspended (int i) {
        Logger.logWarning (" Service:: :: Google play service :: Connection suspended Cause -> " + (i == CAUSE_NETWORK_LOST ? "CAUSE_NETWORK_LOST" : i == CAUSE_SERVICE_DISCONNECTED ? "CAUSE_SERVICE_DISCONNECTED" : String.valueOf (i)));
    }

    @Override
    public void onConnectionFailed (@NonNull ConnectionResult connectionResult) {
        Logger.logWarning (" Service:: :: Google play service :: Connection Error -> " + connectionResult.getErrorMessage ());
        // Stored in the static field before posting, so callers of getConnectionResult see the
        // failure even before the handler broadcasts it.
        GooglePlayServiceIntegration.connectionResult = connectionResult;
        handler.sendMessage (handler.obtainMessage (2, connectionResult));
    }

    /**
     * Maps a ConnectionResult code to the name of its constant; any code not listed gives null.
     */
    private String getConnectionStatusName (int i) {
        String message = null;
        switch (i) {
            case ConnectionResult.DEVELOPER_ERROR:
                message = "DEVELOPER_ERROR";
                break;
            case ConnectionResult.INTERNAL_ERROR:
                message = "INTERNAL_ERROR";
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                message = "INVALID_ACCOUNT";
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                message = "LICENSE_CHECK_FAILED";
                break;
            case ConnectionResult.NETWORK_ERROR:
                message = "NETWORK_ERROR";
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                message = "RESOLUTION_REQUIRED";
                break;
            case ConnectionResult.INTERRUPTED:
                message = "INTERRUPTED";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "SERVICE_DISABLED";
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = "SERVICE_INVALID";
                break;
            case ConnectionResult.CANCELED:
                message = "CANCELED";
                break;
            case ConnectionResult.SERVICE_MISSING:
                message = "SERVICE_MISSING";
                break;
            case ConnectionResult.TIMEOUT:
                message = "TIMEOUT";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case ConnectionResult.SUCCESS:
                message = "SUCCESS";
                break;
            case ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED:
                message = "DRIVE_EXTERNAL_STORAGE_REQUIRED";
                break;
            case ConnectionResult.RESTRICTED_PROFILE:
                message = "RESTRICTED_PROFILE";
                break;
            case ConnectionResult.SIGN_IN_FAILED:
                message = "SIGN_IN_FAILED";
                break;
            case ConnectionResult.SERVICE_UPDATING:
                message = "SERVICE_UPDATING";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                message = "SIGN_IN_REQUIRED";
                break;
            case ConnectionResult.API_UNAVAILABLE:
                message = "API_UNAVAILABLE";
                break;
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                message = "SERVICE_MISSING_PERMISSION";
                break;
        }

        return message;
    }

    /**
     * One-shot listener for the high-accuracy request. The first non-null fix unregisters it, is
     * stored and broadcast, and hands over to periodic pending-intent updates. Null fixes are
     * ignored and leave it registered.
     */
    private LocationListener locationListener = new LocationListener () {
        @Override
        public void onLocationChanged (Location location) {
            if (location != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates (apiClient, this);
                broadcastLocation (true, location.getLatitude (), location.getLongitude ());
                startLocationUpdates ();
            }
        }
    };

    private SystemNotificationHandler systemNotifier = new SystemNotificationHandler (this);

    /**
     * An unavailable report falls back to the stored coordinates; a result broadcasts its last
     * fix, which also overwrites the stored ones.
     */
    private LocationCallback locationCallback = new LocationCallback () {
        @Override
        public void onLocationAvailability (LocationAvailability locationAvailability) {
            if (!locationAvailability.isLocationAvailable ()) {
                restoreStoredLocation ();
            }
        }

        @Override
        public void onLocationResult (LocationResult locationResult) {
            broadcastLocation (true, locationResult.getLastLocation ().getLatitude (), locationResult.getLastLocation ().getLongitude ());
        }
    };

    @Override
    public void showMessageNotification (Context context, AccountSessionBase.SessionSnapshot snapshot) {
        NotificationHandler.getInstance (context).showMessageNotification (snapshot);
    }

    @Override
    public void onUncaughtError (Thread t, Throwable e) {
        // The logger's snapshot goes into the crash log before the throwable is reported, so the
        // report carries recent log lines.
        FirebaseCrash.log ("" + Logger.getLogSnapshot ());
        FirebaseCrash.report (e);
    }

    @Override
    public void showProfilePictureNotification (Context context, AccountSessionBase.SessionSnapshot snapshot) {
        NotificationHandler.getInstance (context).showProfilePictureNotification (context, snapshot);
    }

    @Override
    public void showInactivityNotification (Context context) {
        NotificationHandler.getInstance (context).showInactivityNotification (context, false);
    }

    @Override
    public void showUserJoinedNotification (Context context, Object data, boolean uiCancel) {
        NotificationHandler.getInstance (context).showUserJoinedNotification (context, data, uiCancel);
    }

    @Override
    public void showTimeNotification (Context context) {
        NotificationHandler.getInstance (context).showTimeNotification (context);
    }

    /**
     * Queue the status update of Application.
     * Pending status updates are replaced by the latest one, which is handled
     * after the given delay. When the app resumes the connection is updated immediately.
     */
    @Override
    public void setStatus (boolean isResume, int delay) {
        //if already status messages are posted remove them
        handler.removeMessages (4);
        // With isResume true, a delayed code 4 carrying TRUE is posted; when handled it marks the
        // app as in background and rechecks. With false, the app is marked foreground and
        // connectivity is checked at once on the calling thread. For example, screen-off queues
        // the message with 60,000 ms, and a setStatus(false, 0) within that minute cancels it, so
        // the app is never marked background.
        if (isResume) {
            Message message = handler.obtainMessage (4, Boolean.TRUE);
            handler.sendMessageDelayed (message, delay);
        } else {
            inBackground = false;
            checkConnectivity ();
        }
    }

    /**
     * Override method of ComponentCallbacks2.
     * <p/>
     * This method is called when the operating system has
     * determined that it is a good time for a process to
     * trim unneeded memory from its process.
     *
     * @param level the context of the trim,
     *              giving a hint of the amount of trimming the application may like to perform.
     */
    @Override
    public void onTrimMemory (int level) {
        Logger.logVerbose (" Service:: onTrimMemory() called setting isAppInBackground = " + inBackground + " level = " + level);
        // Only TRIM_MEMORY_UI_HIDDEN counts. It schedules the switch to background after 300,000
        // ms (5 minutes), replacing any shorter screen-off delay still pending.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            setStatus (true, 5 * 60 * 1000);
        }
    }

    @Override
    public boolean isAppInBackground () {
        return inBackground;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
        // The process may be killed with the task: the alarm brings the service back (SystemNotificationHandler).
        if (isInitialized ()) XmppServiceHandler.getInstance ().scheduleSyncAlarm (getPackageName (), ServiceActions.ACTION_RESTART_AFTER_KILL, 5000L);
    }

    /**
     * Screen-off starts the one-minute countdown to background mode. Screen-on changes nothing
     * here; returning to foreground is left to setStatus(false, ...) callers such as code 5.
     */
    private class ScreenStateReceiver extends WakefulBroadcastReceiver {
        public void registerScreenReceiver () {
            final IntentFilter theFilter = new IntentFilter ();
            theFilter.addAction (Intent.ACTION_SCREEN_ON);
            theFilter.addAction (Intent.ACTION_SCREEN_OFF);

            GooglePlayServiceIntegration.this.getApplicationContext ().registerReceiver (this, theFilter);
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            switch (intent.getAction ()) {
                case Intent.ACTION_SCREEN_OFF:
                    Logger.logVerbose (" Service:: ACTION_SCREEN_OFF received... current isAppInBackground = " + inBackground);
                    setStatus (true, 60 * 1000);
                    break;

                case Intent.ACTION_SCREEN_ON:
                    Logger.logVerbose (" Service:: ACTION_SCREEN_ON received.. App onResume() responsibility." + " Current isAppInBackground = " + inBackground);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <code>ServiceHandler</code> class extends the <code>Handler</code> class, where we have
     * handleMessage()
     * This method is called when message posted to handler using handler.obtainMessage() and
     * handler.sendMessage(message);
     * <p/>
     * Service handler is a part of service which handles the message comes through
     * the message queue.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler (Looper looper) {
            super (looper);
        }

        @Override
        public void handleMessage (Message message) {
            //Dont worry we will be alive till quit is called
            if (XmppServiceHandler.getInstance () == null) {
                // The singleton is created lazily by whichever message is handled first, on this
                // thread's looper and with this service as its callback. After code 1 releases it,
                // a later message would create it again.
                XmppServiceHandler.createInstance (getApplicationContext (), handlerThread.getLooper (), GooglePlayServiceIntegration.this);
                initialized = true;
            }

            // Teardown order: pending-intent location updates are removed only while connected,
            // then the client is disconnected and cleared, XMPP is disconnected and released, and
            // quitting the thread ends the join in onDestroy. When no client exists, this branch
            // does nothing.
            if (message.what == 1) {
                if (apiClient != null) {
                    Logger.logVerbose (" Service:: :: Disconnecting from Google play services");
                    if (apiClient.isConnected ()) {
                        LocationServices.FusedLocationApi.removeLocationUpdates (apiClient, locationIntent);
                    }

                    apiClient.disconnect ();
                    apiClient = null;
                    XmppServiceHandler.getInstance ().disconnect ();
                    initialized = false;
                    XmppServiceHandler.releaseInstance ();
                    handlerThread.quit ();
                }
            } else if (4 == message.what) {
                // obj is null for messages from onConnectivityChanged, which keep the current
                // flag; setStatus supplies TRUE.
                if (message.obj != null) inBackground = (boolean) message.obj;
                checkConnectivity ();
            } else if (2 == message.what) {
                // Code 2 carries a ConnectionResult from the Play services callbacks. Success
                // makes sure the client is connecting and rechecks connectivity. Failure
                // broadcasts the error code and the resolution PendingIntent.
                ConnectionResult connectionResult = (ConnectionResult) message.obj;
                if (connectionResult.getErrorCode () == ConnectionResult.SUCCESS) {
                    if (!apiClient.isConnecting () && !apiClient.isConnected ()) {
                        Logger.logWarning (" Service:: :: Still need to connect?? Google play service is not connected yet. Lets start connection");
                        apiClient.connect ();
                    }
                    checkConnectivity ();
                } else {
                    Logger.logWarning (" Service:: :: Service connection Error some action has to be taken");
                    Intent notifyIntent = new Intent (ServiceActions.NOTIFY_GOOGLE_PLAY_SERVICE_CONNECTION);
                    notifyIntent.putExtra (ServiceActions.EXTRA_NOTIFY_FAILED_STATUS_CODE, connectionResult.getErrorCode ());
                    notifyIntent.putExtra (ServiceActions.EXTRA_NOTIFY_FAILED_INTENT, connectionResult.getResolution ());
                    LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (notifyIntent);
                }

            } else {

                // Codes 5, 7 and 8 do their extra step first. Every other code, including 0, 3 and
                // 6, then continues to the session refresh and client setup below.
                if (message.what == 5) {
                    Intent notifyIntent = new Intent (ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING);
                    LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (notifyIntent);
                    setStatus (false, 0);
                    Logger.logVerbose (" Service:: Sending broadcast finished isAppInBackground = " + inBackground);
                } else if (message.what == 7) {
                    Intent notifyIntent = new Intent (ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING);
                    LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (notifyIntent);
                    Logger.logVerbose (" Service:: Sending broadcast GET_SERVICE_RUNNING_IN_BACKGROUND finished isAppInBackground = " + inBackground);
                } else if (message.what == 8) {
                    Logger.logVerbose (" Service::  Updating UI Timers");
                    XmppServiceHandler.getInstance ().restoreTimers ();
                }

                //We will refresh sessions
                XmppServiceHandler.getInstance ().refreshSessionIfLoggedIn ();
                if (apiClient == null) {
                    Logger.logVerbose (" Service:: :: Client Connection does not exist creating a new one");
                    // Built on the application context with the location and places APIs, and with
                    // this service receiving both connection and failure callbacks.
                    apiClient = new GoogleApiClient.Builder (getApplicationContext ()).addApi (LocationServices.API).addApi (Places.GEO_DATA_API).addOnConnectionFailedListener (GooglePlayServiceIntegration.this).addConnectionCallbacks (GooglePlayServiceIntegration.this).build ();
                }

                // A code 3 or 6 that arrives before the client is connected only starts the
                // connection. onConnected then posts code 2, whose branch does not check location
                // settings.
                if (!apiClient.isConnecting () && !apiClient.isConnected ()) {
                    Logger.logVerbose (" Service:: :: Google play service is not connected yet. Lets start connection");
                    apiClient.connect ();
                } else {
                    Logger.logVerbose (" Service:: :: Google play service is already connected or connecting");
                    if (apiClient.isConnected ()) {

                        // 3 checks the location settings, 6 requests a one time location
                        if (message.what == 3 || message.what == 6) {
                            // For example, code 6 passes true and gets the 5 second high-accuracy
                            // request, while code 3 passes false and may be served from the cached
                            // location first.
                            boolean isOneTimeLocationRequest = message.what == 6 ? true : false;
                            checkLocationSettings (isOneTimeLocationRequest);
                        }
                    }
                }
            }
        }
    }

}
