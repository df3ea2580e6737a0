/*
 * Hosts DealsFragment for a signed-in user and checks that the list shows the four seeded deals in
 * expiry order, reading each row's title view.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DealsFragmentTest extends AppTestCase {

    @Test
    public void listShowsSeededDealsByExpiry() {
        waitForSettings();
        signIn("alice", "wonderland");
        Intent intent = new Intent().putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, DealsFragment.class.getName());
        DrarivioFragmentActivity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waiting for an adapter lets the asynchronous load finish before the rows are counted.
        waitFor(() -> list.getAdapter() != null);

        String[] expected = {"Free desk lamp fitting", "Scratch for a pen", "Half-price folders", "Healthy desk week"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // Passing null as convertView makes the adapter inflate a new row, so titles are read
            // without the list ever laying out.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(android.R.id.title);
            assertEquals(expected[i], title.getText().toString());
        }
    }
}
