// Stand-in for the AdColony AdMob mediation adapter: builds the AdColony extras Bundle of an AdRequest.
package com.jirbo.adcolony;

import android.os.Bundle;

public final class AdColonyBundleBuilder {
    private static String zoneId;

    private AdColonyBundleBuilder() {
    }

    public static void setZoneId(String zone) {
        zoneId = zone;
    }

    public static Bundle build() {
        Bundle extras = new Bundle();
        if (zoneId != null) {
            extras.putString("zone_id", zoneId);
        }
        return extras;
    }
}
