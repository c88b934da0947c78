// Stand-in for Google Play services appinvite: the App Invite API, reading invitations from the activity's Intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppInvite.API");

    /**
     * Success with the activity's Intent when it carries referral data (see AppInviteReferral),
     * else a failure status (13, no invitation). With launchDeepLink the deep link is opened in this app.
     */
    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        @Override
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean launchDeepLink) {
            final Intent intent = activity != null ? activity.getIntent() : null;
            final boolean found = intent != null && AppInviteReferral.hasReferral(intent);
            final Status status = found ? new Status(0, null) : new Status(13, "no invitation");
            if (found && launchDeepLink) {
                String deepLink = AppInviteReferral.getDeepLink(intent);
                if (deepLink != null) {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                    view.setPackage(activity.getPackageName());
                    view.putExtras(intent);
                    activity.startActivity(view);
                }
            }
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
                @Override
                public Intent getInvitationIntent() {
                    return found ? intent : null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private AppInvite() {
    }
}
