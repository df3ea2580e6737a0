package com.drarivio.android.ui.messaging;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.testsupport.AppTestCase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrarivioMessagingServiceTest extends AppTestCase {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void signInAlice() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        waitForSettings();
        signIn("alice", "wonderland");
    }

    private static void push(String message, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("payload", payload);
        Robolectric.buildService(DrarivioMessagingService.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
    }

    /** Tap the notification: the launcher starts signed in and hands its extras on to the main screen. */
    private MainActivity tap(Notification notification) {
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        return Robolectric.buildActivity(MainActivity.class, waitForStarted(splash)).setup().get();
    }

    private static boolean receipt(String status) {
        for (JsonObject receipt : records("receipts")) {
            if (receipt.get("messageId").getAsLong() == 1 && status.equals(receipt.get("status").getAsString()))
                return true;
        }
        return false;
    }

    @Test
    public void pushWithNotificationIdsIsReceivedThenOpenedShowingTheBody() {
        push("Spring sale", "{\"messageId\": 1, \"notifications\": [1]}");
        waitFor(() -> shadowOf(mNotifications).size() == 1 && receipt("RECEIVED"));

        tap(shadowOf(mNotifications).getAllNotifications().get(0));
        waitFor(() -> receipt("OPENED"));
        boolean shown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            shown |= dialog instanceof android.app.AlertDialog && "Our spring sale starts Monday at every store."
                    .equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
        assertTrue(shown);
    }

    @Test
    public void pushWithADealIdOpensTheDeal() {
        push("A deal for you", "{\"deals\": [5]}");
        waitFor(() -> shadowOf(mNotifications).size() == 1);
        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals(5, shadowOf(notification.contentIntent).getSavedIntent()
                .getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0));
        tap(notification);
        boolean loading = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            loading |= dialog instanceof android.app.ProgressDialog
                    && "Loading Deal...".equals(String.valueOf(shadowOf((android.app.ProgressDialog) dialog).getMessage()));
        assertTrue(loading);
    }

    @Test
    public void optInRegistersTheDeviceAndOptOutUnregistersAndSilencesPushes() {
        DrarivioMessagingService.setEnabled(mApp, true);
        waitFor(() -> records("devices").size() == 1);
        assertEquals("alice", records("devices").get(0).get("username").getAsString());

        DrarivioMessagingService.setEnabled(mApp, false);
        waitFor(() -> records("devices").isEmpty());
        push("Spring sale", "{\"messageId\": 1, \"notifications\": [1]}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(mNotifications).size());
        assertTrue(records("receipts").isEmpty());
    }
}
