/*
 * Robolectric tests of the login and registration activities against the test server. Before each
 * test, settings are loaded and a fresh login page is opened. logIn types credentials and presses
 * button1, and outcomes are read from started intents, the latest alert dialog's title, the SDK's
 * current user and the server's store. A refused sign-in comes before the skip (button3) and
 * register (button2) buttons are pressed. register fills a registration form, submits it, and its
 * result is handed back to the login activity as an activity result.
 */
package com.drarivio.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    /**
     * The Facebook test replaces this login screen after changing settings, so the helpers act on
     * the newest instance.
     */
    private LoginActivity login;

    @Before
    public void openLoginPage() {
        waitForSettings();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(android.R.id.button1).performClick();
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null only when no alert dialog has been shown; a dialog without a title yields
        // the text "null", because String.valueOf is used.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void seededUserSignsInToMainActivity() {
        logIn("alice", "wonderland");
        Intent next = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alice", Drarivio.getUser().getFirstName());
    }

    @Test
    public void wrongPasswordShowsFailureDialogAndEmptyUsernameItsError() {
        logIn("alice", "not-her-password");
        waitFor(() -> "Login Failed".equals(latestDialogTitle()));
        // Peeking does not consume the queue, and null means no screen was started after the
        // refusal.
        assertNull(shadowOf(login).peekNextStartedActivity());

        logIn("", "wonderland");
        // No wait is needed here, because the empty username is flagged on the field as soon as
        // the button is pressed.
        assertEquals(login.getString(R.string.enter_username), ((EditText) login.findViewById(R.id.username)).getError().toString());
    }

    /**
     * Serves as the first step of the skip and register tests, whose buttons are pressed after a
     * failed sign-in.
     */
    private void refusedSignIn() {
        logIn("alice", "not-her-password");
        waitFor(() -> "Login Failed".equals(latestDialogTitle()));
    }

    @Test
    public void skipAfterARefusedSignInRegistersAnAnonymousUserAndSignsIn() {
        refusedSignIn();
        login.findViewById(android.R.id.button3).performClick();
        Intent next = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UsersService.isUserAnonymous(login));
        // The anonymous user id kept on the device must exist as a user on the server.
        assertNotNull(server().store().user(UsersService.getAnonymousUserId(login)));
    }

    /** Fill in the registration form that the intent opens (field, value, ...), submit it and wait for it to finish. */
    private static RegistrationActivity register(Intent registrationIntent, String... fieldValues) {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, registrationIntent).setup().get();
        // The registration form is the fragment held in android.R.id.custom.
        ProfileBaseFragment form = (ProfileBaseFragment) registration.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        // Arguments come in field and value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < fieldValues.length; i += 2)
            form.setFieldValue(fieldValues[i], fieldValues[i + 1]);
        registration.findViewById(R.id.submit).performClick();
        // Finishing is how the registration activity shows that submission succeeded, so the test
        // waits for it.
        waitFor(registration::isFinishing);
        return registration;
    }

    @Test
    public void userRegisteredAfterARefusedSignInSignsIn() {
        refusedSignIn();
        login.findViewById(android.R.id.button2).performClick();
        Intent registrationIntent = shadowOf(login).getNextStartedActivity();
        RegistrationActivity registration = register(registrationIntent, "username", "carol", "password", "secret99",
                "confirmPassword", "secret99", "firstName", "Carol", "lastName", "Jones", "email", "carol@briefcase.example",
                "phone", "5551230003", "postalCode", "30303");
        // Registration must end with RESULT_OK before its result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

        // Hands the registration's result intent back to login as though the registration had
        // returned to it, and login then signs the new user in.
        shadowOf(login).receiveResult(registrationIntent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        Intent next = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Carol", Drarivio.getUser().getFirstName());
    }

    @Test
    public void facebookButtonRegistersANewFacebookUserWhoThenSignsStraightIn() {
        // The app is given a Facebook app id, and the login page is rebuilt after the reload
        // because the earlier page was created before that setting existed.
        server().store().object("settings").addProperty("facebookAppId", "briefcase-facebook");
        ((DrarivioApplication) RuntimeEnvironment.getApplication()).loadSettings();
        waitFor(() -> Drarivio.getSettings().hasKey("facebookAppId"));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.facebook_login_holder)).getChildAt(0).performClick();

        Intent registrationIntent = waitForStarted(login);
        assertEquals(RegistrationActivity.class.getName(), registrationIntent.getComponent().getClassName());
        RegistrationActivity registration = register(registrationIntent, "email", "dave@briefcase.example");
        shadowOf(login).receiveResult(registrationIntent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        String username = Drarivio.getUsername();
        // A Facebook user is stored under a username that begins with "FACEBOOK.".
        assertTrue(username.startsWith("FACEBOOK.") && server().store().user(username) != null);

        // The second Facebook press finds the user already registered and goes straight to
        // MainActivity with the same username.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ViewGroup) login.findViewById(R.id.facebook_login_holder)).getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        assertEquals(username, Drarivio.getUsername());
    }

    @Test
    public void registeringAnExistingNameIsRefused() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ProfileBaseFragment form = (ProfileBaseFragment) registration.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        form.setFieldValue("username", "bob");
        form.setFieldValue("password", "another1");
        form.setFieldValue("confirmPassword", "another1");
        form.setFieldValue("email", "bob2@briefcase.example");
        registration.findViewById(R.id.submit).performClick();
        // Either a failure dialog or an inline error on the username field counts as the refusal.
        waitFor(() -> "Registration Failed".equals(latestDialogTitle()) || ((EditText) form.findView("username").findViewById(android.R.id.edit)).getError() != null);
        // Bob's stored password stays "builder", so the refused registration overwrote nothing,
        // and the form stays open.
        assertEquals("builder", server().store().user("bob").get("password").getAsString());
        assertTrue(!registration.isFinishing());
    }
}
