package com.drarivio.testsupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the platform server stand-in runs on loopback from before the app starts, and each test
 * leaves it with the seed's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.shared().reset();
    }

    @After
    public void resetServer() throws IOException {
        Drarivio.setTesting(false);
        StubServer.shared().reset();
    }

    protected static StubServer server() {
        try {
            return StubServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of a server collection as it stands now (the seed's, or the records requests added). */
    protected static java.util.List<com.google.gson.JsonObject> records(String collection) {
        synchronized (server()) {
            java.util.List<com.google.gson.JsonObject> copy = new java.util.ArrayList<>();
            for (com.google.gson.JsonObject o : server().store().all(collection))
                copy.add(o.deepCopy());
            return copy;
        }
    }

    /** Whether a dialog showing this message (an alert or a progress dialog) has been shown in this test. */
    protected static boolean dialogShown(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = dialog.findViewById(android.R.id.message);
            CharSequence shown = dialog instanceof android.app.AlertDialog
                    ? shadowOf((android.app.AlertDialog) dialog).getMessage() : text != null ? text.getText() : null;
            if (shown != null && message.equals(shown.toString()))
                return true;
        }
        return false;
    }

    /** A precise position of the provider, taken now, for the location shadows. */
    protected static android.location.Location fix(String provider, double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Run the main looper, letting app time pass, until the condition holds (at most ten seconds of real time). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Wait for the settings that the app's start requested. */
    protected static void waitForSettings() {
        waitFor(() -> Drarivio.getSettings().hasKey("supportEmailAddress"));
    }

    /** Wait for the activity to start another one, and return that intent. */
    protected static Intent waitForStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sign a seeded user in the way the login page does, and wait for the profile. */
    protected static void signIn(String username, String password) {
        Drarivio.setUser(username, password, Drarivio.SocialType.NONE, true);
        Result<com.drarivio.sdk.entities.User> user = new Result<>();
        UsersService.getUser(username, user);
        if (user.await().error != null)
            fail("sign-in failed: " + user.error);
    }
}
