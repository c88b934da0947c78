/*
 * Holds one shared manager that reads the signed-in Firebase user, turns its provider data into a
 * prefixed user id, and writes a cached profile built from that user before reporting to the
 * callback activity. The constructor needs an activity that implements ResultCallback2, then
 * starts the Facebook SDK with an application id computed at runtime by computeSeedValue.
 * syncProfile calls getUniqueUserId first, so it needs a signed-in user on both its branches.
 * Picture downloads and status messages all go through the callback activity registered by the
 * latest getInstance call.
 */
package com.firebase.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.ui.ChatContracts.ResultCallback2;
import com.util.FacebookSyncHelper;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.XmppServiceHelper;

import java.util.List;
import java.util.Vector;

/**
 * Single shared instance holding Firebase auth and the profile callback taken from the latest
 * activity passed in.
 */
public class FirebaseLoginManager {

    /**
     * Set from FirebaseAuth.getInstance; every query below asks it for the current user again
     * rather than keeping a user object.
     */
    private FirebaseAuth auth;
    /**
     * Swapped on each getInstance call, so messages and picture-download results reach whichever
     * activity asked last.
     */
    private ResultCallback2 profileCallback;
    private Context appContext;

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static FirebaseLoginManager instance = null;

    private FirebaseLoginManager(Activity activity) {
        appContext = null;
        auth = FirebaseAuth.getInstance();

        appContext = activity.getApplicationContext();
        // The type check runs before the cast, so a wrong activity fails with
        // IllegalArgumentException, after appContext has already been set.
        if(!(activity instanceof ResultCallback2)) {
            throw new IllegalArgumentException("The passed activity must implement ProfileDownloadCallback");
        }

        profileCallback = (ResultCallback2)activity;

        // Pass the SEED value here.
        FacebookSdk.setApplicationId(Long.toString(computeSeedValue()));
        // Runs after setApplicationId so that initialization sees the computed id.
        FacebookSdk.sdkInitialize(appContext);
    }

    /**
     * The first call's activity builds the instance. Later calls return it with their activity as
     * the profile callback.
     */
    public static FirebaseLoginManager getInstance(Activity activty) {
        // This reuse branch casts without the type check, so an activity that does not implement
        // ResultCallback2 fails here with ClassCastException.
        if(instance != null) {
            instance.profileCallback = (ResultCallback2)activty;
            return instance;
        }
        instance = new FirebaseLoginManager(activty);
        return instance;
    }

    /**
     * True only when Firebase reports no current user.
     */
    public boolean isLoggedOut() {
        FirebaseUser firUser = auth.getCurrentUser();
        if(firUser == null) {
            return true;
        }
        return false;
    }

    public void syncProfile(boolean logout) {
        // Computed before the branch, so even a logout call needs a current user, because
        // getUniqueUserId dereferences it when logging.
        String uuid = getUniqueUserId();
        // get the current user
        FirebaseUser firUser = auth.getCurrentUser();
        if(!logout) {
            // Sync state 2 is set before the profile is built, and state 5 is set once it is
            // populated and before it is stored.
            XmppServiceHelper.setFacebookSyncState(appContext.getApplicationContext(), 2);
            // Now store a cached profile
            CachedProfile newProfile = new CachedProfile();
            Vector<TransferItem> transfers = new Vector<TransferItem>();
            // The profile carries one transfer item, built from the user's photo URL, when there is one.
            if(firUser.getPhotoUrl() != null) {
                TransferItem tr = new TransferItem(null, null, firUser.getPhotoUrl().toString(), 1);
                transfers.add(tr);
            }
            // uuid is null when no provider entry matched. Only id, display name, email and the
            // transfer list come from the user; every other field is a fixed value.
            newProfile.populate(uuid, firUser.getDisplayName(), "", firUser.getEmail(), null
                    , null
                    , null
                    , "", "", null, null, null , false, false, false, false, 18, 81, 0L, transfers);
            XmppServiceHelper.setFacebookSyncState(appContext.getApplicationContext(), 5);

            // The same profile object goes both to the service store and to preferences before any
            // picture work starts.
            XmppServiceHelper.storeProfile(appContext, newProfile);
            FacebookSyncHelper.saveProfileToPrefs(appContext, newProfile);
            if(transfers.isEmpty()) {
                // No photo to download: go on as a Facebook login without photos does.
                profileCallback.onMessage(8, "NO_FB_PHOTHOS_PERMISSION");
            } else {
                // Results of the download reach the activity through profileCallback, not through
                // a return value.
                FacebookSyncHelper.downloadPictures(appContext, newProfile, newProfile.getUserId(), true, profileCallback);
            }
        }
        else {
            // Logout only records login state 1 and sync state 9, then reports message 2 with no
            // payload.
            XmppServiceHelper.setFacebookLoginState(appContext, 1);
            XmppServiceHelper.setFacebookSyncState(appContext, 9);
            profileCallback.onMessage(2, null);
        }
    }


    public String getUniqueUserId() {
        FirebaseUser firUser = auth.getCurrentUser();
        Logger.assertTrue(firUser != null, "FIXME:: Current user is still NULL very unlikely");
        String mazID = null;
        // Each getIdToken call starts a token request, with true forcing a refresh; the log shows
        // the returned Task objects, not the tokens.
        Logger.logVerbose("FireBaseLogin:: Display Name = " + firUser.getDisplayName() + " Email ID = " + firUser.getEmail()
                + " Phone Number = " + firUser.getPhoneNumber() + " Provider ID = " + firUser.getProviderId() + "UID = "
                + firUser.getUid() + " IDTokenTrue = " + firUser.getIdToken(true).toString() + " IDTokenFalse" + firUser.getIdToken(false).toString()
                + " Photo URL = " + firUser.getPhotoUrl());

        List<? extends UserInfo> mData = firUser.getProviderData();

        // The provider prefix makes the id unique across login providers.
        for(UserInfo info: mData) {
            Logger.logVerbose("FireBaseLogin:: UUID = " + info.getUid() +
                    " Provider ID = " + info.getProviderId() + " Photo URL = " + info.getPhotoUrl() + " Display Name = "
                    + info.getDisplayName());

            // Matching uses contains, so ids such as "facebook.com" or "google.com" match. Each
            // later matching entry overwrites mazID, so the last match wins: entries [firebase,
            // google.com] give "3" followed by the Google uid, while a user with only
            // email-password data gets null.
            if(info.getProviderId().contains("facebook")) {
                mazID = "1" + info.getUid();
            }
            else if(info.getProviderId().contains("twitter")) {
                mazID = "2" + info.getUid();
            }
            else if(info.getProviderId().contains("google")) {
                mazID = "3" + info.getUid();
            }

        }
        Logger.logWarning("*****************************************************");
        // A null result is returned to the caller as is once this assert has run.
        Logger.assertTrue(mazID != null, "FIXME:: Unable to get unique UUID for this user");
        return mazID;
    }

    /** Helper functions returning zero and one */
    private long getZeroValue() {
        return 0;
    }
    /**
     * Both helpers are used only by computeSeedValue's arithmetic.
     */
    private long getOneValue() {
        return 1;
    }

    private long computeSeedValue() {
        long finalValue = 0;
        // The switch runs once per index from 0 to 39, in index order and not in the order the
        // cases are written, so case 9 runs between cases 8 and 10. Indices with no case leave the
        // value unchanged, so changing any constant or reordering steps changes the Facebook
        // application id.
        for(int i = 0; i < 40; ++i) {
            switch (i) {
                case 0:
                    finalValue = (getOneValue() + getOneValue() + getOneValue())*(getOneValue() + getOneValue() + getOneValue());
                    break;
                case 1:
                    finalValue *= 10;
                    break;
                case 2:
                    finalValue += (getOneValue() + getOneValue() + getOneValue() + getOneValue())*(getOneValue() + getOneValue())
                            - getOneValue() - getOneValue();
                    break;
                case 3:
                    finalValue *= (i - getOneValue());
                    break;
                case 4:
                    finalValue = (finalValue*(i+getOneValue()) + (getOneValue() + getZeroValue() + getOneValue()
                            + getOneValue() + getZeroValue() - getZeroValue()))*100;
                    break;
                case 5:
                    // Integer division here drops any remainder.
                    finalValue /= 10;
                    break;
                case 7:
                    finalValue += i - getOneValue();
                    break;
                case 8:
                    finalValue *= 10;
                    break;
                case 10:
                    finalValue = (finalValue + (getOneValue() +getOneValue() + getOneValue() - getOneValue() + getOneValue()))
                            *(getOneValue() + getOneValue());
                    break;
                case 11:
                    // i/2 is integer division, so at i = 11 it multiplies by 5.
                    finalValue *= (i/2);
                    break;
                case 14:
                    finalValue += getZeroValue() +getOneValue() + getZeroValue() + getOneValue();
                    break;
                case 15:
                    finalValue *= (i - getOneValue() - getOneValue() - getOneValue() - getOneValue() - getOneValue());
                    break;
                case 16:
                    finalValue = (finalValue + (getOneValue() - getOneValue()))*10;
                    break;
                case 18: {
                    // Multiplying by one plus zero leaves the value as it was.
                    finalValue *= (getOneValue()+getZeroValue());
                }
                break;
                case 9:
                    // i/3 at i = 9 is 3, which is doubled before it is added.
                    finalValue = (finalValue + (i/(getOneValue() + getOneValue() + getOneValue()))*(getOneValue()+getOneValue()))
                            *10;
                    break;
                case 21:
                    finalValue += (getOneValue() + getOneValue())*(getOneValue() + getOneValue() + getOneValue() + getOneValue())
                            - getOneValue();
                    break;
                case 23:
                    finalValue *= 10;
                    break;
                case 25:
                    finalValue *= 10;
                    break;
                case 27:
                    finalValue += getOneValue();
                    break;
                case 29:
                    finalValue *= (getOneValue() + getOneValue()); //2
                    break;
                case 31:
                    finalValue *= (getOneValue() + getOneValue() + getOneValue() + getOneValue() + getOneValue());
                    break;
                case 32:
                    finalValue += getOneValue()+getOneValue()+getOneValue()+getOneValue()+getOneValue()+getOneValue();
                    break;
                case 33:
                    finalValue *= 10;
                    break;
                case 35:
                    finalValue += (getOneValue() + getOneValue())*(getOneValue() + getOneValue());
                    break;
                case 36:
                    finalValue *= (getOneValue() + getOneValue() + getOneValue() + getOneValue() + getOneValue()
                            + getOneValue() + getOneValue() + getOneValue() + getOneValue() + getOneValue());
                    break;
                case 37:
                    finalValue += getOneValue() + getOneValue() + getOneValue() + getOneValue();
                    break;
                case 38:
                    finalValue *= 10; //10
                    break;
                case 39:
                    finalValue += getOneValue();
                    break;
            }
        }
       // The constructor passes this value to Long.toString to get the decimal application id
       // string.
       return finalValue;
    }
}
