// Stand-in for Google Play services appinvite: reads (and writes) the invitation id and deep link carried by an Intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public final class AppInviteReferral {
    private static final String EXTRA_REFERRAL = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
    private static final String KEY_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    private static final String KEY_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    private static final String KEY_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    private AppInviteReferral() {
    }

    private static Bundle referral(Intent intent) {
        return intent == null ? null : intent.getBundleExtra(EXTRA_REFERRAL);
    }

    public static boolean hasReferral(Intent intent) {
        return referral(intent) != null;
    }

    public static String getInvitationId(Intent intent) {
        Bundle b = referral(intent);
        return b == null ? null : b.getString(KEY_INVITATION_ID);
    }

    public static String getDeepLink(Intent intent) {
        Bundle b = referral(intent);
        return b == null ? null : b.getString(KEY_DEEP_LINK);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        Bundle b = referral(intent);
        return b != null && b.getBoolean(KEY_OPENED_FROM_PLAY_STORE, false);
    }

    /** Puts referral data into the Intent (as an invitation link opening the app would). */
    public static Intent addReferralDataToIntent(String invitationId, String deepLink, Intent referralIntent) {
        return addReferralDataToIntent(invitationId, deepLink, false, referralIntent);
    }

    public static Intent addReferralDataToIntent(String invitationId, String deepLink, boolean openedFromPlayStore, Intent referralIntent) {
        Bundle b = new Bundle();
        b.putString(KEY_INVITATION_ID, invitationId);
        b.putString(KEY_DEEP_LINK, deepLink);
        b.putBoolean(KEY_OPENED_FROM_PLAY_STORE, openedFromPlayStore);
        return referralIntent.putExtra(EXTRA_REFERRAL, b);
    }
}
