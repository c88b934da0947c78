/*
 * Keeps one interstitial ad loaded and shows it on request, telling the caller when the user
 * closes it. The single instance is created lazily with the first caller's context and loads the
 * first ad. After each close, the listener from the most recent successful show is notified and
 * the next ad is loaded, so one is usually ready.
 */
package com.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

public class InterstitialAdManager {

    public interface AdClosedListener{
        void onClosed();
    }

    private AdClosedListener closeListener;

    public static InterstitialAdManager instance = null;
    private InterstitialAd interstitialAd;

    public static InterstitialAdManager getInstance(Context context){

        // Later calls return the existing instance and ignore their context.
        if(instance == null){
            instance = new InterstitialAdManager(context);
        }

        return instance;
    }

    private InterstitialAdManager(Context context){

        Logger.logError("INDER:: Interstitial constructing");
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // The listener stored by the last successful show is notified, then a new ad is
                // requested for the next show.
                closeListener.onClosed();
                loadAd();
                super.onAdClosed();
            }
        });
        loadAd();
    }

    private void loadAd(){

        Logger.logError("INDER:: Interstitial loading");

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        interstitialAd.loadAd(adRequestBuilder.build());
    }

    /**
     * Returns false without waiting when no ad is ready, starting a load unless one is already in
     * progress, so callers must carry on themselves; the listener is kept only when the ad is
     * shown.
     */
    public boolean show(AdClosedListener listener){
        boolean adShown = false;

        if (interstitialAd.isLoaded()) {

            closeListener = listener;
            Logger.logError("INDER:: Interstitial showing");
            interstitialAd.show();
            adShown = true;
        } else {
            Logger.logError("Interstitial not loaded");
            if (!interstitialAd.isLoading()) {
                loadAd();
            }
        }

        return adShown;
    }
}
