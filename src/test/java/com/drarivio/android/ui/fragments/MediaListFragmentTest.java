/*
 * Hosts MediaListFragment for the "training" category through EventsFragmentTest's helpers. It
 * checks the item count, the first title, and that a click starts an intent whose data is the
 * item's file URL. A second test removes the fragment while its list reply is held back and
 * expects the progress dialog to close.
 */
package com.drarivio.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class MediaListFragmentTest extends AppTestCase {

    /**
     * Builds the host intent naming the fragment class and its category, and returns a new intent
     * on each call.
     */
    private static Intent training() {
        return new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", MediaListFragment.class.getName())
                .putExtra(MediaListFragment.EXTRA_MEDIA_CATEGORY, "training");
    }

    @Test
    public void showsTheMediaOfItsCategoryAndOpensAnItemsAction() {
        ListView list = EventsFragmentTest.list(training());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Site safety", EventsFragmentTest.title(list, 0));
        assertEquals("http://127.0.0.1:8765/files/help.html", EventsFragmentTest.click(list, 0).getDataString());
    }

    @Test
    public void leavingWhileTheListLoadsClosesTheProgress() {
        Dialog progress;
        synchronized (server()) { // the list's reply waits until the screen is left
            FragmentManager fragments = Robolectric.buildActivity(DrarivioFragmentActivity.class, training()).setup().get()
                    .getSupportFragmentManager();
            progress = ShadowDialog.getLatestDialog();
            // commitNow removes the fragment synchronously while replies are still held, so its
            // teardown runs before the reply arrives.
            fragments.beginTransaction().remove(fragments.findFragmentByTag(MediaListFragment.class.getName())).commitNow();
        }
        waitFor(() -> !progress.isShowing());
    }
}
