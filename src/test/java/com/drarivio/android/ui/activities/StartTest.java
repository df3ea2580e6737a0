/*
 * Checks where the splash screen leads. A fresh start loads settings and ends on the login page,
 * and so does leaving and returning while the sponsor is showing. A saved sign-in goes straight to
 * the main activity. Each test reads the target from the intent that waitForStarted returns for
 * the splash.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestCase {

    @Test
    public void freshStartLoadsSettingsAndReachesLoginPage() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitForSettings();
        // The seeded support address shows that the settings were fetched and stored where
        // Drarivio.getSettings reads them.
        assertEquals("support@briefcase.example", Drarivio.getSettings().getString("supportEmailAddress", null));

        Intent next = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingDuringSponsorAndReturningReachesLoginPage() {
        waitForSettings();
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        waitFor(() -> splash.findViewById(R.id.sponsor_image).hasOnClickListeners()); // the seed's sponsor is skippable
        // The full pause, stop, restart and resume cycle runs while the sponsor is on screen, to
        // check that the splash still moves on once it is visible again.
        controller.pause().stop().restart().resume();

        Intent next = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithSavedUserReachesMainActivity() {
        waitForSettings();
        signIn("alice", "wonderland");

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
