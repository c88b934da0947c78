// Stand-in for the AdColony SDK: records its configuration; no ad service is contacted.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
    private static String appId;
    private static String[] zoneIds = new String[0];

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds != null ? zoneIds.clone() : new String[0];
    }

    public static String getAppId() {
        return appId;
    }

    public static String[] getZoneIds() {
        return zoneIds.clone();
    }
}
