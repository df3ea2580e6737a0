package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServiceClientTest extends AppTestCase {

    private static <T> Object[] call(java.util.function.Consumer<Callback<T>> request) {
        final Object[] outcome = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                outcome[0] = result == null ? "ok" : result;
            }

            @Override
            public void onFailure(Throwable t) {
                outcome[0] = t;
            }
        });
        waitFor(() -> outcome[0] != null);
        return outcome;
    }

    @Test
    public void sessionAndSettingsSurviveARestart() {
        waitForSettings();
        signIn("alice", "wonderland");
        Drarivio.setApiKey(Drarivio.getApiKey(), RuntimeEnvironment.getApplication());

        assertEquals("alice", Drarivio.getUsername());
        assertEquals("Alice", Drarivio.getUser().getFirstName());
        assertEquals("support@briefcase.example", Drarivio.getSettings().getString("supportEmailAddress", null));
    }

    @Test
    public void aTokenTheServerForgotIsRenewedOnce() throws IOException {
        waitForSettings();
        signIn("alice", "wonderland");
        server().reset();
        Object result = call((Callback<User> callback) -> UsersService.getUser("alice", callback))[0];
        assertTrue(String.valueOf(result), result instanceof User);
    }

    @Test
    public void anUnknownApiKeyIsRefusedWithItsStatus() {
        waitForSettings();
        Drarivio.setApiKey("no-such-key", RuntimeEnvironment.getApplication());
        Object result = call(SettingsService::loadSettings)[0];
        if (!(result instanceof StatusCodeException))
            fail("expected a refusal, got " + result);
        assertEquals(401, ((StatusCodeException) result).getStatusCode());
        assertEquals(Status.StatusType.INVALID_API_KEY, ((StatusCodeException) result).getStatus().getStatusType());
    }
}
