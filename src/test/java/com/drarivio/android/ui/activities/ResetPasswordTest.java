/*
 * Drives the reset-password screen through a real click and checks the dialog message it ends on,
 * for a known user and for an unknown one. The known user's request must also appear in the
 * server's store under "passwordResets".
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.widget.EditText;

import com.drarivio.android.ui.R;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ResetPasswordTest extends AppTestCase {

    /**
     * Builds a fresh activity on each call, types the name and submits. It then waits past the
     * interim "Resetting password..." message until a dialog with a different, non-null message
     * appears, and returns that text.
     */
    private static String askReset(String username) {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.username)).setText(username);
        reset.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && !"Resetting password...".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void resetAsksTheServerAndReportsItsAnswer() {
        waitForSettings();
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.reset_password_sent), askReset("alice"));
        assertEquals("alice", server().store().all("passwordResets").get(0).get("username").getAsString());

        assertEquals("No user nobody", askReset("nobody"));
    }
}
