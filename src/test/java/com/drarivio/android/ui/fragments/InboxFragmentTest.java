/*
 * Opens the inbox as a signed-in user and checks that two messages are listed. Tapping the first
 * shows its text in a dialog and marks stored message 1 opened. The second row's delete button
 * removes that row from the adapter at once and later from the store, while message 3 stays.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.testsupport.AppTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InboxFragmentTest extends AppTestCase {

    @Test
    public void listsOpensAndDeletesTheUsersMessages() {
        waitForSettings();
        signIn("alice", "wonderland");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", InboxFragment.class.getName());
        DrarivioFragmentActivity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        ListView list = activity.getSupportFragmentManager().findFragmentByTag(InboxFragment.class.getName())
                .getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());

        adapter.getView(0, null, list).performClick();
        waitFor(() -> dialogShown("Our spring sale starts Monday at every store."));
        waitFor(() -> message(1).get("opened").getAsBoolean());

        adapter.getView(1, null, list).findViewById(android.R.id.button1).performClick();
        // The count drops synchronously on the click. The store check below has to wait for the
        // deletion to reach the server.
        assertEquals(1, adapter.getCount());
        waitFor(() -> message(2) == null);
        assertTrue(message(3) != null);
    }

    /**
     * Scans the stored "inboxMessages" records by numeric id and returns null when none matches,
     * which is how a deletion is detected.
     */
    private static JsonObject message(long id) {
        for (JsonObject message : records("inboxMessages")) {
            if (message.get("id").getAsLong() == id)
                return message;
        }
        return null;
    }
}
