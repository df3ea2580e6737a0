/*
 * Robolectric tests for the client-code screen. A known code starts the login screen with that
 * code and loads that client's settings; an unknown code shows an error dialog.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;

import com.drarivio.sdk.services.Drarivio;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CredentialSelectionTest extends AppTestCase {

    @Test
    public void clientCodeLoadsThatClientsSettings() {
        waitForSettings();
        CredentialSelectionActivity accounts = Robolectric.buildActivity(CredentialSelectionActivity.class).setup().get();
        // onSubmit is called directly, without typing into the screen's field.
        accounts.onSubmit("ACME");
        Intent next = waitForStarted(accounts);
        assertEquals("ACME", next.getStringExtra(LoginActivity.EXTRA_CLIENT_CODE));
        // Checked once the next screen has started, so the client's own settings must be in place
        // by then.
        assertEquals("help@acme.example", Drarivio.getSettings().getString("supportEmailAddress", null));
    }

    @Test
    public void unknownClientCodeIsRefused() {
        waitForSettings();
        CredentialSelectionActivity accounts = Robolectric.buildActivity(CredentialSelectionActivity.class).setup().get();
        accounts.onSubmit("NOSUCHCLIENT");
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getTitle returns a CharSequence, hence contentEquals. The wait ends once the latest
            // dialog carries this title.
            return dialog != null && "Invalid client code".contentEquals(shadowOf(dialog).getTitle());
        });
    }
}
