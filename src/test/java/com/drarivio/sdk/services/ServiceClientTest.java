package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.testsupport.AppTestCase;
import com.drarivio.testsupport.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServiceClientTest extends AppTestCase {

    @Test
    public void sessionAndSettingsSurviveARestart() {
        waitForSettings();
        signIn("alice", "wonderland");
        // Setting the same key again redoes the start-up set-up; the checks below show the
        // username, the profile and the settings survive it.
        Drarivio.setApiKey(Drarivio.getApiKey(), RuntimeEnvironment.getApplication());

        assertEquals("alice", Drarivio.getUsername());
        assertEquals("Alice", Drarivio.getUser().getFirstName());
        assertEquals("support@briefcase.example", Drarivio.getSettings().getString("supportEmailAddress", null));
    }

    @Test
    public void aTokenTheServerForgotIsRenewedOnce() throws IOException {
        waitForSettings();
        signIn("alice", "wonderland");
        // Restores the seed's data, so the session token the client holds is no longer known to
        // the server; getUser must still succeed.
        server().reset();
        Result<User> user = new Result<>();
        UsersService.getUser("alice", user);
        // The error is the assertion message, so a failed renewal shows its cause.
        assertTrue(String.valueOf(user.await().error), user.value instanceof User);
    }

    @Test
    public void anUnknownApiKeyIsRefusedWithItsStatus() {
        waitForSettings();
        // A key not in the seed; loading settings with it must fail.
        Drarivio.setApiKey("no-such-key", RuntimeEnvironment.getApplication());
        Result<Void> settings = new Result<>();
        SettingsService.loadSettings(settings);
        // Checked first so that any other outcome fails with a readable message instead of a cast
        // error below.
        if (!(settings.await().error instanceof StatusCodeException))
            fail("expected a refusal, got " + settings.error);
        StatusCodeException refusal = (StatusCodeException) settings.error;
        assertEquals(401, refusal.getStatusCode());
        assertEquals(Status.StatusType.INVALID_API_KEY, refusal.getStatus().getStatusType());
    }
}
