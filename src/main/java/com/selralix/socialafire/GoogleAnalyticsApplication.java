/*
 * Sets up process-wide services once when the app process starts. onCreate fills the static
 * tracker and remote-config fields, which the static getters then return to the rest of the app.
 * After that it initializes the ads SDK and configures and starts the Facebook SDK with a numeric
 * id. computeSeed builds that id from fixed arithmetic over constant helpers, so every call
 * returns the same value. The getters return null if read before onCreate has run.
 */
package com.selralix.socialafire;

import android.support.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.util.FirebaseConfigHelper;

public class GoogleAnalyticsApplication extends MultiDexApplication {
    /**
     * Static so any component can reach these through the getters without holding the Application
     * instance.
     */
    private static FirebaseConfigHelper remoteConfig;
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static Tracker getTracker() {
        return tracker;
    }

    public static FirebaseConfigHelper getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        // Passing false turns dry-run mode off, so tracker hits are really dispatched.
        analytics.setDryRun(false);
        tracker = analytics.newTracker(R.xml.google_analytics_tracker_config);
        remoteConfig = new FirebaseConfigHelper(R.xml.remote_config, this);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // The same id string is passed both as the Facebook application id and to activateApp, so
        // both calls agree.
        String deviceId = Long.toString(computeSeed());
        FacebookSdk.setApplicationId(deviceId);
        // The domain can be overridden through the "facebook.domain" system property and otherwise
        // falls back to "facebook.com".
        FacebookSdk.setFacebookDomain(System.getProperty("facebook.domain", "facebook.com"));
        // The application id and domain are set before sdkInitialize runs.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, deviceId);
    }

    // builds the numeric id step by step
    private long computeSeed() {
        long x = zero();

        // Each index from 0 to 39 picks one arithmetic step, so the steps run in a fixed order on
        // one accumulator. Indexes with no case (6, 12, 13, 17, 19 and others) hit default and
        // leave x unchanged.
        for (int i = 0; i < 40; i++) {
            switch (i) {
                case 0:
                    x = (one() + one() + one()) * (one() + one() + one());
                    break;
                case 1:
                    x *= 10;
                    break;
                case 2:
                    x += ((one() + one() + one() + one()) * (one() + one())) - one() - one();
                    break;
                case 3:
                    // Uses the loop index as a constant: at i = 3 this multiplies by 3 - 1 = 2.
                    x *= i - one();
                    break;
                case 4:
                    x = (x * (i + one()) + (one() + zero() + one() + one() + zero() - zero())) * 100;
                    break;
                case 5:
                    x /= 10;
                    break;
                case 7:
                    x += i - 1;
                    break;
                case 8:
                    x *= 10;
                    break;
                case 9:
                    x = ((x + (i / (one() + one() + one())) * (one() + one())) * 10);
                    break;
                case 10:
                    x = ((x + (one() + one() + one() - one() + one())) * 2);
                    break;
                case 11:
                    // Integer division of the index: at i = 11 this multiplies by 11 / 2 = 5.
                    x *= i / 2;
                    break;
                case 14:
                    x += zero() + one() + zero() + one();
                    break;
                case 15:
                    x *= i - one() - one() - one() - one() - one();
                    break;
                case 16:
                    x = (x + (one() - one())) * 10;
                    break;
                case 18:
                    x *= 1;
                    break;
                case 21:
                    x += ((one() + one()) * (one() + one() + one() + one())) - one();
                    break;
                case 23:
                    x *= 10;
                    break;
                case 25:
                    x *= 10;
                    break;
                case 27:
                    x += one();
                    break;
                case 29:
                    x *= 2;
                    break;
                case 31:
                    x *= 5;
                    break;
                case 32:
                    x += one() + one() + one() + one() + one() + one();
                    break;
                case 33:
                    x *= 10;
                    break;
                case 35:
                    x += (one() + one()) * (one() + one());
                    break;
                case 36:
                    x *= 10;
                    break;
                case 37:
                    x += one() + one() + one() + one();
                    break;
                case 38:
                    x *= 10;
                    break;
                case 39:
                    x += one();
                    break;
                default:
                    break;
            }
        }

        return x;
    }

    private long zero() {
        return 0;
    }

    private long one() {
        return 1;
    }
}
