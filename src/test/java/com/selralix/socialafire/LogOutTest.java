package com.selralix.socialafire;

import com.welvelix.client.service2.XmppServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends SignedInRun {

    /** Log out on the account screen: the server session ends and the app restarts on the login screen. */
    @Test
    public void logoutReturnsToLoginScreen() {
        signedInOnAccountScreen();
        main.findViewById(R.id.logout).performClick();
        await("logged out", () -> !XmppServiceHandler.cancelUpload().isLoggedIn());
        assertRestartsOnLoginScreen();
    }
}
