// Stand-in for Google Play services appinvite: the result of looking for an invitation in the launch Intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result {
    /** The Intent that carried the invitation, or null when there was none. */
    Intent getInvitationIntent();
}
