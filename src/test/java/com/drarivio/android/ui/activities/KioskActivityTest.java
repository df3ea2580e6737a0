/*
 * Robolectric tests for the kiosk, a grid of media tiles that loads asynchronously, where a click
 * on a tile starts another screen. The public static helpers open, names and click are meant for
 * other tests as well. open waits until the adapter has tiles, and click builds a tile's view from
 * the adapter, clicks it and waits for the intent it started. The tests follow tiles to child
 * kiosks, fragment screens, web pages, deal details and favorites, and through the sign-in flow
 * for a tile that needs a user.
 */
package com.drarivio.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.FavoriteProducts;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.EventsFragmentTest;
import com.drarivio.android.ui.fragments.InboxFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.views.KioskGrid;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Media;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class KioskActivityTest extends AppTestCase {

    /** The kiosk (the root, or the parent the intent names) once it shows its tiles. */
    public static KioskGrid open(Intent intent) {
        // A null intent opens the root kiosk, and an intent carrying EXTRA_MEDIA_ID opens that
        // parent's children.
        KioskGrid grid = Robolectric.buildActivity(KioskActivity.class, intent).setup().get().findViewById(android.R.id.list);
        // Tiles arrive asynchronously, so the helper waits for a non-empty adapter, and a kiosk
        // with no tiles never satisfies the wait.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return grid;
    }

    public static List<String> names(KioskGrid grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((Media) grid.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Click the tile of that name and return the intent it started. */
    public static Intent click(KioskGrid grid, String name) {
        // The tile view is built from the adapter with no view to reuse, instead of being taken
        // from the grid's children, so clicks work even when the grid has not been laid out.
        grid.getAdapter().getView(names(grid).indexOf(name), null, grid).performClick();
        // The grid's context is the kiosk activity, and the intent it started is returned.
        return waitForStarted((Activity) grid.getContext());
    }

    private static void assertFragment(Class<?> fragment, Intent intent) {
        // Fragment screens are hosted by DrarivioFragmentActivity, which receives the fragment's
        // class name in the EXTRA_FRAGMENT_CLASS_NAME string extra.
        assertEquals(DrarivioFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment.getName(), intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
    }

    @Test
    public void showsRootTilesAndAParentTileOpensItsChildren() {
        KioskGrid root = open(null);
        assertEquals(16, root.getAdapter().getCount());
        Intent children = click(root, "Catalog");
        // The Catalog tile opens a child kiosk for media id 3, so the 0 default would show that
        // the extra is missing.
        assertEquals(3, children.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        KioskGrid catalog = open(children);
        assertEquals(Arrays.asList("Products", "Trade Show", "Favorites"), names(catalog));

        // an action with an id loads its item, then opens its details
        Intent details = click(catalog, "Trade Show");
        assertEquals("Spring Trade Show", details.<Event>getParcelableExtra(EventDetails.EXTRA_EVENT).getName());
    }

    @Test
    public void theDealsPagesBannerOpensTheKiosk() {
        waitForSettings();
        signIn("alice", "wonderland");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = main.findViewById(R.id.bottom_adview);
        // The click is repeated inside the wait, because the banner starts nothing until its ad
        // has arrived.
        waitFor(() -> {
            banner.getChildAt(0).performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then takes
        // it to open the kiosk.
        assertEquals(16, open(shadowOf(main).getNextStartedActivity()).getAdapter().getCount());
    }

    @Test
    public void aFavoritesTileListsTheProductsMarkedAsFavorites() {
        KioskGrid catalog = open(click(open(null), "Catalog"));
        ListView products = EventsFragmentTest.list(click(catalog, "Products"));
        // Opens the details of the second product in the list and clicks its favorite row, which
        // marks that product as a favorite.
        Robolectric.buildActivity(ProductDetails.class, EventsFragmentTest.click(products, 1)).setup().get()
                .findViewById(R.id.row_favorite).performClick();
        ListView favorites = EventsFragmentTest.list(click(catalog, "Favorites"));
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Heat Pump Overview", EventsFragmentTest.title(favorites, 0));
        // FavoriteProducts keeps its favorites in the static sInstance, so clearing it stops this
        // favorite from leaking into later tests in the same JVM.
        ReflectionHelpers.setStaticField(FavoriteProducts.class, "sInstance", null); // forget them, as a new process does
    }

    @Test
    public void tilesStartTheirScreens() {
        KioskGrid root = open(null);
        assertFragment(LocationsFragment.class, click(root, "Locations"));
        assertFragment(EventsFragment.class, click(root, "Events"));
        assertFragment(InboxFragment.class, click(root, "Inbox"));
        Intent help = click(root, "Help");
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/files/help.html", help.getDataString());
        Intent deal = click(root, "Deals");
        assertEquals(DealDetails.class.getName(), deal.getComponent().getClassName());
        // The Deals tile goes straight to DealDetails for deal 1, rather than to a list.
        assertEquals(1, deal.<Deal>getParcelableExtra(DealDetails.EXTRA_DEAL).getId());
    }

    @Test
    public void loginRequiredTileAsksAnonymousUserToSignInThenRuns() {
        // No one is signed in yet, so the Profile tile starts the login screen.
        Intent login = click(open(null), "Profile");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        waitForSettings();
        signIn("alice", "wonderland");
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        // onLoggedIn gets the login intent's extras, so the intent it builds for MainActivity
        // still carries the tile's pending action.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.onLoggedIn(false, login.getExtras(), app)).setup().get();
        Intent next;
        // Skips started intents that carry no fragment class until the first fragment screen is
        // reached.
        while ((next = shadowOf(main).getNextStartedActivity()) != null && !next.hasExtra("EXTRA_FRAGMENT_CLASS_NAME"))
            ;
        assertFragment(ProfileFragment.class, next);
    }
}
