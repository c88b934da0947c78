// Stand-in for Google Mobile Ads: a rewarded video that never fills; it rewards only when finishVideo() plays it to the end.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;

    /** Got from MobileAds.getRewardedVideoAdInstance(Context). */
    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Reports ERROR_CODE_NO_FILL to the listener on the main looper. */
    public void loadAd(String adUnitId, AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** No video is ever filled. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing, since no video is loaded. */
    public void show() {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }

    /** Plays a video to its end (for tests): opened, started, rewarded with one "reward", closed. */
    public void finishVideo() {
        finishVideo("reward", 1);
    }

    /** Plays a video to its end (for tests): opened, started, rewarded with the given item, closed. */
    public void finishVideo(final String type, final int amount) {
        RewardedVideoAdListener l = listener;
        if (l == null) {
            return;
        }
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String toString() {
                return amount + " " + type;
            }
        });
        l.onRewardedVideoAdClosed();
    }
}
