/*
 * Robolectric tests of the push messaging service against the test server. push() hands a
 * RemoteMessage with a JSON payload to a fresh service through onMessageReceived. tapped() follows
 * the posted notification through SplashScreen into MainActivity. The tests check "RECEIVED" and
 * "OPENED" receipt records, the dialog or deal screen that opens, and whether a device record
 * exists after opting in or out.
 */
package com.drarivio.android.ui.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.testsupport.AppTestCase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrarivioMessagingServiceTest extends AppTestCase {

    private NotificationManager mNotifications;

    @Before
    public void signInAlice() {
        mNotifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitForSettings();
        signIn("alice", "wonderland");
    }

    private static void push(String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "News");
        data.put("payload", payload);
        // A new service instance is built for each push, so nothing carries over between messages.
        Robolectric.buildService(DrarivioMessagingService.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
    }

    /** Tap the notification: the launcher starts signed in and hands its extras on to the main screen. */
    private MainActivity tapped() {
        // Exactly one notification is expected before it is read.
        waitFor(() -> shadowOf(mNotifications).size() == 1);
        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        // The notification's pending intent is opened as if tapped, starting the launcher with its
        // extras.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // MainActivity is built from the intent the splash screen starts, so the extras pass
        // through both screens.
        return Robolectric.buildActivity(MainActivity.class, waitForStarted(splash)).setup().get();
    }

    private static boolean receipt(String status) {
        for (JsonObject receipt : records("receipts")) {
            // Only receipts for message id 1 count, the id used by the pushes here.
            if (receipt.get("messageId").getAsLong() == 1 && status.equals(receipt.get("status").getAsString()))
                return true;
        }
        return false;
    }

    @Test
    public void pushWithNotificationIdsIsReceivedThenOpenedShowingTheBody() {
        // Arrival of this push sends a "RECEIVED" receipt, and tapping the notification sends
        // "OPENED".
        push("{\"messageId\": 1, \"notifications\": [1]}");
        waitFor(() -> receipt("RECEIVED"));
        tapped();
        waitFor(() -> receipt("OPENED"));
        assertTrue(dialogShown("Our spring sale starts Monday at every store."));
    }

    @Test
    public void pushWithADealIdLoadsTheDeal() {
        push("{\"deals\": [2]}");
        MainActivity main = tapped();
        // The loading dialog shows while deal 2 is fetched.
        assertTrue(dialogShown("Loading Deal..."));
        Intent details;
        // Started intents are consumed until one targets DealDetails, skipping any other activity
        // started first.
        while (!DealDetails.class.getName().equals((details = waitForStarted(main)).getComponent().getClassName()))
            ;
        assertEquals(2, details.<Deal>getParcelableExtra(DealDetails.EXTRA_DEAL).getId());
    }

    @Test
    public void optInRegistersTheDeviceAndOptOutUnregistersAndSilencesPushes() {
        DrarivioMessagingService.setEnabled(RuntimeEnvironment.getApplication(), true);
        // Opting in creates a device record on the server for the signed-in user.
        waitFor(() -> records("devices").size() == 1);
        assertEquals("alice", records("devices").get(0).get("username").getAsString());

        DrarivioMessagingService.setEnabled(RuntimeEnvironment.getApplication(), false);
        waitFor(() -> records("devices").isEmpty());
        push("{\"messageId\": 1, \"notifications\": [1]}");
        // Draining the main looper lets any notification or receipt still queued appear before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(mNotifications).size());
        assertTrue(records("receipts").isEmpty());
    }
}
