/*
 * Opens the tiled menu and checks that its grid holds 16 kiosk media items with "Deals" first. It
 * also checks that tapping the second tile starts a fragment host for the locations list.
 */
package com.drarivio.android.ui.activities;

import android.widget.GridView;

import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.sdk.entities.Media;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class TiledMenuTest extends AppTestCase {

    @Test
    public void showsTheKioskMediaAndTheLocationsTileOpensTheList() {
        TiledMenu menu = Robolectric.buildActivity(TiledMenu.class).setup().get();
        GridView grid = menu.findViewById(android.R.id.list);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals("Deals", ((Media) grid.getAdapter().getItem(0)).getName());

        // getView inflates a fresh tile for position 1, and that tile's click handler is what
        // starts the activity.
        grid.getAdapter().getView(1, null, grid).performClick(); // Locations
        assertEquals(LocationsFragment.class.getName(), waitForStarted(menu).getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
    }
}
