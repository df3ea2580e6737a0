/*
 * Holds shared helpers and the event tests. list, title and click let other fragment tests host a
 * fragment by its class-name extra, read a row's title and follow a row's click. The tests check
 * the two kiosk events and that the details list each seeded location. They also check that
 * closing the details mid-load hides the progress dialog and adds no rows later.
 */
package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.KioskActivityTest;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.testsupport.AppTestCase;
import com.drarivio.testsupport.Result;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventsFragmentTest extends AppTestCase {

    /** The list of the fragment that the intent's activity shows, once filled. */
    public static ListView list(Intent intent) {
        DrarivioFragmentActivity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        // The fragment is found by a tag equal to the class-name extra, so callers must set that
        // extra. If the extra is missing or the tag differs, the fragment is null and this line
        // throws a NullPointerException.
        ListView list = activity.getSupportFragmentManager()
                .findFragmentByTag(intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME")).getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    public static String title(ListView list, int position) {
        // Reads the title from a freshly inflated row, so it works for positions that are not on
        // screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.title)).getText().toString();
    }

    /** Click an item and return the intent it started. */
    public static Intent click(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        // The cast relies on the list having been inflated by its hosting activity, as list()
        // provides.
        return waitForStarted((Activity) list.getContext());
    }

    /**
     * Walks the tree depth first, adding a TextView's text before its children's. The ViewGroup
     * check runs on every pass of the loop, so a leaf view ends the recursion. It returns the list
     * it was given.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView)
            into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test
    public void listsTheEventsOfTheKioskTypeAndDetailsShowTheirLocations() {
        ListView list = list(KioskActivityTest.click(KioskActivityTest.open(null), "Events"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Spring Trade Show", title(list, 0));
        assertEquals("Dealer Meetup", title(list, 1));

        EventDetails details = Robolectric.buildActivity(EventDetails.class, click(list, 0)).setup().get();
        View content = details.findViewById(android.R.id.content);
        // The details fill in asynchronously, and the "Website" label marks that they have
        // rendered before the texts are collected.
        waitFor(() -> texts(content, new ArrayList<>()).contains("Website"));
        List<String> shown = texts(content, new ArrayList<>());
        assertTrue(shown.contains("shows@briefcase.example"));
        // each seeded location of the event's "locationIds" is listed by name
        for (JsonElement id : server().store().all("events").get(0).getAsJsonArray("locationIds")) {
            JsonObject location = server().store().find("locations", "id", id.getAsString());
            // Ids with no matching seeded location are skipped rather than failing.
            if (location != null)
                assertTrue(shown.contains(location.get("name").getAsString()));
        }
    }

    @Test
    public void detailsClosedWhileTheirLocationsLoadLeaveNoDialogAndGainNoViews() {
        waitForSettings();
        signIn("alice", "wonderland");
        Result<Event> event = new Result<>();
        EventsService.getEvent(1, event);
        Intent intent = new Intent().putExtra(EventDetails.EXTRA_EVENT, event.await().value);
        Dialog progress;
        ViewGroup list;
        // Building the activity, reading the dialog and destroying it all happen while the
        // server's monitor is held, so destroy runs before any reply arrives.
        synchronized (server()) { // the server answers nothing until the details are closed
            ActivityController<EventDetails> controller = Robolectric.buildActivity(EventDetails.class, intent).setup();
            progress = ShadowDialog.getLatestDialog();
            list = controller.get().findViewById(android.R.id.list);
            controller.pause().stop().destroy();
        }
        assertTrue(!progress.isShowing());
        // The rows are counted once the screen is gone and again after a one-second wait. Equal
        // counts show the late reply added nothing.
        int shown = list.getChildCount();
        long answered = System.currentTimeMillis() + 1000; // the details' request is answered meanwhile
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(shown, list.getChildCount());
    }
}
