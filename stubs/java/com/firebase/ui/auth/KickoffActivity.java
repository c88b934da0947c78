// Stand-in for FirebaseUI Auth's sign-in screen: no sign-in service; it answers at once, OK with the user FirebaseAuth already holds (signed in by a test) if that user's provider was offered, else cancelled.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;

public class KickoffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        String provider = null;
        if (user != null && providers != null) {
            for (UserInfo info : user.getProviderData()) {
                if (providers.contains(info.getProviderId())) {
                    provider = info.getProviderId();
                }
            }
        }
        if (provider != null) {
            setResult(RESULT_OK, new IdpResponse(provider, user.getEmail()).toIntent());
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
