/*
 * Wraps Firebase Remote Config. The constructor installs defaults from an XML resource,
 * fetchConfig and fetchConfigWithExpiry start a fetch, and onComplete records the outcome,
 * activates the fetched values when asked to and reports success to the caller's callback. The
 * getters read single keys straight from the remote config, so they return defaults or the last
 * activated values, converting units where a key is stored in minutes, hours or days. The ads flag
 * is the one value held in a field: it can be turned off locally, and it is read again from the
 * config only by a forced fetch while it is still on, or by reset and refreshAdsEnabled.
 */
package com.util;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Vector;

public class FirebaseConfigHelper implements OnCompleteListener<Void> {

    private Context context;
    /**
     * Holds the result of activateFetched from the last forced, successful fetch.
     */
    private boolean developerMode = true;
    /**
     * Starts as true. Once it is set false locally, a forced fetch leaves it false, because
     * onComplete reads the key again only while the flag is still on.
     */
    private boolean adsEnabled = true;
    private boolean forceFetch;
    private boolean loadSucceeded;

    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private Vector<CityListLoader.City> remoteItems;

    interface SyncCallback{

        void onResult(boolean success);
    }

    private SyncCallback callback;

    public FirebaseConfigHelper(int defaultConfigResouceId, Context context) {

        // The defaults from the given XML resource apply until fetched values are activated.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(defaultConfigResouceId);
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // callback and forceFetch hold the values captured when this fetch was scheduled.
        loadSucceeded = task.isSuccessful();

        // A successful fetch without forceFetch stores values but does not activate them, so the
        // getters keep returning the previous set.
        if (loadSucceeded) {
            if (forceFetch) {

                //Load new params
                developerMode = remoteConfig.activateFetched();

                if (adsEnabled) {
                    adsEnabled = remoteConfig.getBoolean("sa_AdsEnabled");
                }
            }
        } else {
            Logger.logError("FirebaseConfigSyncHelper  Error syncing firebase remote configuration");
            Logger.logException(task.getException());
        }

        // The callback is told about failures as well as successes.
        if (callback != null) {
            callback.onResult(loadSucceeded);
        }
    }

    public void fetchConfig(SyncCallback callback, boolean forceFetch){
        // Uses a two-hour cache expiry of 7200 seconds.
        fetchConfigWithExpiry(callback, 7200L, forceFetch);
    }

    /**
     * Asynchronously fetch firebase remote configuration parameters.
     *
     * @param forceSynchronousLoad  Activates the fetched parameters once the fetch succeeds.
     */
    public void fetchConfigWithExpiry(SyncCallback callback, long cacheExpirationSeconds, boolean forceSynchronousLoad){

        this.forceFetch = forceSynchronousLoad;
        this.callback = callback;
        scheduleFetch(cacheExpirationSeconds);
    }

    /**
     * Schedule for fetching configuration parameters.
     *
     * @param cacheExpirationSeconds    Cache expiration duration of the config parameters.
     */
    private void scheduleFetch(long cacheExpirationSeconds) {

        // A later fetch call overwrites callback and forceFetch before this fetch completes;
        // restoring these snapshots first makes onComplete act on this fetch's own values.
        final SyncCallback fetchCallback = callback;
        final boolean fetchForce = forceFetch;
        remoteConfig.fetch(cacheExpirationSeconds)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        forceFetch = fetchForce;
                        callback = fetchCallback;
                        FirebaseConfigHelper.this.onComplete(task);
                    }
                });
    }

    public String getAvailableAppVersion(){
        return remoteConfig.getString("available_app_version");
    }

    public String getAppUpdateUrl(){
        return remoteConfig.getString("app_update_url");
    }

    public double getUmsMultiplier(boolean isMale, boolean speedDependent){

        double speedFactor = 1;

        if(speedDependent){
            // The speed factor is capped by sa_MaxUserSpeedFactor; for example, speed 5 with cap 3
            // and sa_ums_M 1.5 gives 3 × 1.5 = 4.5 for a male user. When speedDependent is false,
            // the plain config value is returned.
            speedFactor = Math.min(XmppServiceHandler.getSpeed(context), getMaxUserSpeedFactor());
        }

        return speedFactor * remoteConfig.getDouble(isMale?"sa_ums_M":"sa_ums_F");
    }

    public long getMoveJitterTime(){
        return remoteConfig.getLong("sa_umjtt");
    }

    public float getMinZoom(){
        return (float) remoteConfig.getDouble("sa_MinZoom");
    }

    public float getMaxZoom(){
        return (float) remoteConfig.getDouble("sa_MaxZoom");
    }

    public float getLaunchZoomLevel(){
        return (float) remoteConfig.getDouble("sa_LaunchZLevel");
    }

    public int getClusterECount(boolean consoleMode){
        return (int) remoteConfig.getLong(consoleMode?"sa_ClusterECount":"sa_ClusterECountOffline");
    }

    public String getSkyMessage(){
        return remoteConfig.getString("sa_SkyMessage");
    }

    public int getRecentStalkerListDurationMillis(){
        // The key holds hours as a string, so "24" gives 24 × 3,600,000 = 86,400,000 ms;
        // non-numeric text throws NumberFormatException.
        return Integer.valueOf(remoteConfig.getString("sa_RecentStalkerListDuration"))*3600000;
    }

    public long getShowRatingStarIntervalMillis(){
        // Converts days to milliseconds in long arithmetic; for example, 7 gives 604,800,000.
        return remoteConfig.getLong("sa_ShowRatingStarInterval")*24*3600*1000;
    }

    public int getMinNearbyUserForRating(){
        // Non-numeric text in the key throws NumberFormatException.
        return Integer.valueOf(remoteConfig.getString("sa_MinNearByUserForRating"));
    }

    public int getMinAdRemoveInviteCountMale(){
        return  (int)remoteConfig.getLong("sa_MinAdRemoveInviteCount_M");
    }

    public int getMinAdRemoveInviteCountFemale(){
        return  (int)remoteConfig.getLong("sa_MinAdRemoveInviteCount_F");
    }

    private int getMaxUserSpeedFactor(){
        return (int)remoteConfig.getLong("sa_MaxUserSpeedFactor");
    }

    /**
     * sa_FriendBonus holds a percent and minutes joined by an underscore. For "150_45", this
     * returns 1.5, getFriendBonusPercent returns 150 and getFriendBonusDurationMillis returns
     * 2,700,000. Any parse failure falls back to 1.
     */
    public float getFriendBonusRatio(){

        String friendBonusValue = remoteConfig.getString("sa_FriendBonus");
        float friendBonus = 1;

        try {
            String[] value = friendBonusValue.split("_");
            friendBonus = (float) Float.valueOf(value[0])/100;
        }catch (Exception ignore){}

        return friendBonus;
    }

    public int getFriendBonusPercent(){

        String friendBonusValue = remoteConfig.getString("sa_FriendBonus");
        // Falls back to 100 when the part before the underscore does not parse.
        int friendBonus = 100;

        try {
            String[] value = friendBonusValue.split("_");
            friendBonus = (int) Integer.valueOf(value[0]);
        }catch (Exception ignore){}

        return friendBonus;
    }

    public long getFriendBonusDurationMillis(){

        String friendBonusValue = remoteConfig.getString("sa_FriendBonus");
        // The default is 30 minutes, or 1,800,000 ms. A value with no underscore throws inside the
        // try, so this default is kept.
        long friendBonusDuration = 30*60*1000;

        try {
            String[] value = friendBonusValue.split("_");
            friendBonusDuration = (int) Integer.valueOf(value[1]) * 60 * 1000;
        }catch (Exception ignore){}

        return friendBonusDuration;
    }

    /**
     * Called when the user's data is wiped: the ads flag, which invites may have turned off for
     * this user, goes back to the fetched value.
     */
    public void reset() {
        refreshAdsEnabled();
    }

    public void refreshAdsEnabled() {
        adsEnabled = remoteConfig.getBoolean("sa_AdsEnabled");
    }

    public void setAdsEnabled(boolean enabled){
        adsEnabled = enabled;
    }

    public boolean isAdsEnabled(){
        return adsEnabled;
    }

    public String getEarlyBirdXmlName(){
        return remoteConfig.getString("sa_EarlyBirdXMLName");
    }

    public boolean isAdvanceDeliveryEnabled(){
        return remoteConfig.getBoolean("sa_advanceDelivery");
    }

    public long getMaleOnlineDurationMillis(){
        // Converts minutes to milliseconds; for example, 20 gives 1,200,000.
        return remoteConfig.getLong("sa_maleOnlineDuration")*60*1000;
    }

    public long getFemaleOnlineDurationMillis(){
        return remoteConfig.getLong("sa_femaleOnlineDuration")*60*1000;
    }

    public boolean isOtherSigninOptionsEnabled(){
        return remoteConfig.getBoolean("sa_EnableOtherSigninOptions");
    }

    public int getChatMessageLimit(String gender) {
        // Only a case-insensitive "male" selects the male key; every other value uses the _F key,
        // and a null gender throws.
        return (int) remoteConfig.getLong(gender.equalsIgnoreCase("male")?"sa_ChatMessageLimit":"sa_ChatMessageLimit_F");
    }

    public int getWatchVideoReward(String gender){
        return (int) remoteConfig.getLong(gender.equalsIgnoreCase("male")?"sa_WatchVideoReward":"sa_WatchVideoReward_F");
    }

    /**
     * Held here only for other code to share; fetching does not change it.
     */
    public void setRemoteItems(Vector<CityListLoader.City> items) {
        remoteItems = items;
    }

    public Vector<CityListLoader.City> getRemoteItems() {
        return remoteItems;
    }
}
