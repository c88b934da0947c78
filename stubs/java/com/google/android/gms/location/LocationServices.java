// Stand-in for Google Play services location: FusedLocationApi and SettingsApi on top of Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();
    public static final SettingsApi SettingsApi = new SettingsCheck();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Providers to try for a priority, best first. */
    private static String[] providersFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            case LocationRequest.PRIORITY_NO_POWER:
                return new String[]{LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        }
    }

    /** The first enabled provider for the priority, else the first that exists (it may be switched on later), else null. */
    private static String pickProvider(LocationManager lm, int priority) {
        List<String> all = lm.getAllProviders();
        String[] order = providersFor(priority);
        for (String p : order) {
            if (all.contains(p) && lm.isProviderEnabled(p)) {
                return p;
            }
        }
        for (String p : order) {
            if (all.contains(p)) {
                return p;
            }
        }
        return null;
    }

    private static PendingResult<Status> done(int code, String message) {
        return new PendingResult<Status>(new Status(code, message));
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager lm = locationManager(client);
            String provider = pickProvider(lm, request.getPriority());
            if (provider == null) {
                return done(8, "no location provider");
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener wrapper = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                }
            };
            synchronized (listeners) {
                listeners.put(listener, wrapper);
            }
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            lm.requestLocationUpdates(provider, request.getInterval(), 0f, wrapper, looper);
            return done(0, null);
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            LocationManager lm = locationManager(client);
            String provider = pickProvider(lm, request.getPriority());
            if (provider == null) {
                return done(8, "no location provider");
            }
            lm.requestLocationUpdates(provider, request.getInterval(), 0f, callbackIntent);
            return done(0, null);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager lm = locationManager(client);
            android.location.LocationListener wrapper;
            synchronized (listeners) {
                wrapper = listeners.remove(listener);
            }
            if (wrapper != null) {
                lm.removeUpdates(wrapper);
            }
            return done(0, null);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (callbackIntent != null) {
                locationManager(client).removeUpdates(callbackIntent);
            }
            return done(0, null);
        }
    }

    private static final class SettingsCheck implements SettingsApi {
        /**
         * SUCCESS when every request can be served by an enabled provider (high accuracy needs GPS,
         * balanced and low power need network or GPS); otherwise RESOLUTION_REQUIRED with the
         * system location settings screen as resolution, or SETTINGS_CHANGE_UNAVAILABLE when the
         * device has no provider that could be switched on.
         */
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = locationManager(client);
            List<String> all = lm.getAllProviders();
            boolean satisfied = true;
            boolean fixable = true;
            for (LocationRequest r : request.getLocationRequests()) {
                boolean ok;
                boolean canEnable;
                switch (r.getPriority()) {
                    case LocationRequest.PRIORITY_NO_POWER:
                        ok = true;
                        canEnable = true;
                        break;
                    case LocationRequest.PRIORITY_HIGH_ACCURACY:
                        ok = all.contains(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        canEnable = all.contains(LocationManager.GPS_PROVIDER);
                        break;
                    default:
                        ok = (all.contains(LocationManager.NETWORK_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                                || (all.contains(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
                        canEnable = all.contains(LocationManager.NETWORK_PROVIDER) || all.contains(LocationManager.GPS_PROVIDER);
                        break;
                }
                satisfied &= ok;
                fixable &= ok || canEnable;
            }
            Status status;
            if (satisfied) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
            } else if (fixable) {
                Context context = client.getContext();
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings need a change", resolution);
            } else {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "location settings cannot be changed");
            }
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
        }
    }
}
