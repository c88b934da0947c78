/*
 * Background worker that converts the fragment's loginLocation into a place name and reports
 * through the fragment's handler whether it differs from the last saved one. runWithContext stores
 * the context and starts the thread. run queries a Geocoder inside a box around the login point,
 * picks a candidate with findBestLocation and saves the login coordinates to preferences. It then
 * sends message 12 with arg1 set to 1 for changed (obj holds the new string), 0 for unchanged or 2
 * when the geocoder threw an IOException.
 */
package com.ui.components.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Message;

import com.talmetec.Analytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class ReverseGeocodeThread extends SocialDiscoveryFragment.ContextThread {
    final SocialDiscoveryFragment fragment;

    /**
     * Set in runWithContext before start(), so run() sees it; run() reads no other context.
     */
    private Context context;

    ReverseGeocodeThread(SocialDiscoveryFragment frag) {
        // An inner-class superclass needs the enclosing SocialDiscoveryFragment instance.
        frag.super();
        fragment = frag;
    }

    /**
     * Thread.start() can be called only once, so a second call on the same instance throws
     * IllegalThreadStateException.
     */
    @Override
    public synchronized void runWithContext(Context ctx) {
        context = ctx;
        super.start();
    }

    @Override
    public void run() {
        String currentLocation = null;
        Geocoder gc = new Geocoder(context, Locale.US);

        Message m = fragment.handler.obtainMessage(12);
        LatLng oldLatLng = new LatLng(fragment.loginLocation.getLatitude(), fragment.loginLocation.getLongitude());
        // Offsets the login point by bounds_in_km along headings 45 and -135 degrees, giving
        // opposite corners of a box centred on it; each corner lies about 0.707 of that distance
        // north/east or south/west.
        LatLng northEast = SphericalUtil.computeOffset(oldLatLng, SocialDiscoveryFragment.bounds_in_km, 45.0);
        LatLng southWest = SphericalUtil.computeOffset(oldLatLng, SocialDiscoveryFragment.bounds_in_km, -135.0);

        try {
            // The corners are passed as the lower-left and upper-right bounds, with MAX_PROGRESS
            // as the maximum number of results.
            List<Address> addressList = gc.getFromLocationName("", SocialDiscoveryFragment.MAX_PROGRESS, southWest.latitude, southWest.longitude, northEast.latitude, northEast.longitude);
            if (addressList != null) {
                SocialDiscoveryFragment.LocationCandidate candidate = SocialDiscoveryFragment.findBestLocation(addressList, oldLatLng);
                if (candidate != null) {
                    currentLocation = candidate.placeName;
                    Address addr = candidate.getAddress();

                    Analytics.setLocationProperty(context, currentLocation);
                    if (addr != null) {
                        // Analytics gets the bare place name; the country is appended only when
                        // the candidate carries an Address, giving "placeName, countryName".
                        currentLocation = currentLocation + ", " + addr.getCountryName();
                    }
                } else {
                    Logger.logError("SDView  Returned filtered address is NULL.");
                }
            } else {
                Logger.logError("SDView  Unable to get user's location");
            }

            // Coordinates are saved whenever the geocoder call did not throw, even when no name
            // was found.
            UserPrefs.setStringPreference(context, "preference_my_last_login_location_lat", Double.toString(fragment.loginLocation.getLatitude()));
            UserPrefs.setStringPreference(context, "preference_my_last_login_location_lng", Double.toString(fragment.loginLocation.getLongitude()));

            String previousLocationString = UserPrefs.getStringPreference(context, "preference_my_last_login_location_str", null);

            // Counts as changed when exactly one value is null or both differ ignoring case; both
            // null counts as unchanged.
            boolean locationChanged =
                    ((previousLocationString == null && currentLocation != null) ||
                    (previousLocationString != null && currentLocation == null) ||
                    (previousLocationString != null && currentLocation != null && !previousLocationString.equalsIgnoreCase(currentLocation)));
            if (locationChanged) {
                m.obj = currentLocation;
                m.arg1 = 1;
            } else {
                m.arg1 = 0;
            }
        } catch (IOException e) {
            // After an IOException, no preferences are written and obj stays null.
            m.arg1 = 2;
            Logger.logException(e);
        }

        // A message is sent on every path, including failure.
        fragment.handler.sendMessage(m);
    }
}
