package com.google.android.gms.ads.reward;

public class RewardedVideoAdListener {
}
