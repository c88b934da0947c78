// Stand-in for Google Play services analytics: records each hit in memory (readable through getHits()); nothing is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        if (trackingId != null) {
            fields.put("&tid", trackingId);
        }
    }

    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Records the hit: the tracker's fields (tracking id, screen name) overlaid with the hit's own parameters. */
    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        synchronized (hits) {
            hits.add(Collections.unmodifiableMap(hit));
        }
    }

    /** The hits recorded so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<Map<String, String>>(hits);
        }
    }
}
