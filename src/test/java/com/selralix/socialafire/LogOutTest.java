package com.selralix.socialafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ui.components.fragments.MainViewFragment;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends SignedInRun {

    /**
     * Log out on the account screen: the server session ends and the app restarts on the login screen. Logging in
     * there again with the same Facebook account goes to the main screen, and the re-login's Facebook sync
     * (FacebookSyncTask) takes the changed Facebook profile instead of signing the user out.
     */
    @Test
    public void logoutReturnsToLoginScreen() throws Exception {
        AndroidHttps.install();
        String uuid = signedInOnAccountScreen();
        main.findViewById(R.id.logout).performClick();
        await("logged out", () -> !XmppServiceHandler.getInstance().isLoggedIn());
        assertRestartsOnLoginScreen();
        String fbId = uuid.substring(1); // stored ids are "1" + the Facebook id
        facebookLogin(fbId, facebookProfile().replace("\"100000000000001\"", "\"" + fbId + "\""));
        await("Facebook profile synced", () -> "Berg".equals(UserPrefs.createProfile(uuid, main).getLastName()));
        assertEquals(1, UserPrefs.getFacebookLoginState(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainViewFragment);
    }
}
