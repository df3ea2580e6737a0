/*
 * Covers the products list: opened from the kiosk through Catalog then Products, narrowed by
 * search text, filtered by category, or limited to favorites. A favorite is set on the details
 * screen and must survive clearing the FavoriteProducts singleton and stay with the signed-in
 * user. The last test checks that open-in downloads a PDF and shares it through the file provider.
 */
package com.drarivio.android.ui.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.KioskActivityTest;
import com.drarivio.android.ui.activities.ProductDetails;
import com.drarivio.android.ui.entities.FavoriteProducts;
import com.drarivio.testsupport.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProductsFragmentTest extends AppTestCase {

    /**
     * filters may be null, as the favorites-only calls pass it.
     */
    private static ListView products(String filters, boolean favorites) {
        return EventsFragmentTest.list(new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName())
                .putExtra(ProductsFragment.EXTRA_FILTERS, filters).putExtra(ProductsFragment.EXTRA_FAVORITES, favorites));
    }

    private static ProductDetails details(ListView list) {
        // Always opens the first row, so callers must leave the wanted product at position 0.
        return Robolectric.buildActivity(ProductDetails.class, EventsFragmentTest.click(list, 0)).setup().get();
    }

    /**
     * Runs after each test and is also called inside the first one. Clearing the static sInstance
     * drops any cached favorites, so the next read loads them anew and tests share no state.
     */
    @After
    public void forgetFavorites() {
        ReflectionHelpers.setStaticField(FavoriteProducts.class, "sInstance", null);
    }

    @Test
    public void listsTheKioskFiltersProductsSearchNarrowsAndAFavoriteShowsAfterARestart() {
        // The Catalog tile's intent is opened as its own kiosk, whose Products tile then leads to
        // the list.
        Intent catalog = KioskActivityTest.click(KioskActivityTest.open(null), "Catalog");
        ListView list = EventsFragmentTest.list(KioskActivityTest.click(KioskActivityTest.open(catalog), "Products"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Boiler Installation Guide", EventsFragmentTest.title(list, 0));
        ProductsFragment fragment = (ProductsFragment) ((DrarivioFragmentActivity) list.getContext()).getSupportFragmentManager()
                .findFragmentByTag(ProductsFragment.class.getName());
        // Calling onQueryTextChange directly skips the search view. An empty result followed by a
        // single "pump" match shows the text filters the list.
        fragment.onQueryTextChange("no such product");
        waitFor(() -> list.getAdapter().getCount() == 0);
        fragment.onQueryTextChange("pump");
        waitFor(() -> list.getAdapter().getCount() == 1);

        // After the search only one row remains, so details opens that product.
        details(list).findViewById(R.id.row_favorite).performClick();
        forgetFavorites(); // as a new process does
        ListView favorites = products(null, true);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Heat Pump Overview", EventsFragmentTest.title(favorites, 0));
    }

    @Test
    public void favoritesBelongToTheSignedInUser() {
        signIn("alice", "wonderland");
        // Each user marks a favorite while signed in. Switching users must show only that user's
        // own favorite.
        details(products("heating", false)).findViewById(R.id.row_favorite).performClick();
        signIn("bob", "builder");
        details(products("cooling", false)).findViewById(R.id.row_favorite).performClick();
        ListView bobs = products(null, true);
        assertEquals(1, bobs.getAdapter().getCount());
        assertEquals("Air Conditioner Catalog", EventsFragmentTest.title(bobs, 0));
        signIn("alice", "wonderland");
        ListView alices = products(null, true);
        assertEquals(1, alices.getAdapter().getCount());
        assertEquals("Boiler Installation Guide", EventsFragmentTest.title(alices, 0));
    }

    @Test
    public void openInDownloadsTheMediaAndSharesItThroughTheFileProvider() throws Exception {
        // a device with a PDF viewer
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A component with an ACTION_VIEW filter for application/pdf, plus the pdf extension
        // mapping, gives open-in a handler to resolve.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Pdf");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        ProductDetails details = details(products("heating", false));
        details.findViewById(R.id.row_open_in).performClick();
        // The started intent wraps the view intent in EXTRA_INTENT, as a chooser does, and that
        // inner intent carries the shared URI.
        Uri uri = waitForStarted(details).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        assertEquals("com.drarivio.briefcase.fileprovider", uri.getAuthority());
        try (Cursor c = details.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            // named as the server's Content-Disposition names it
            assertEquals("brochure.pdf", c.getString(0));
            // Column 0 of the null-projection query is taken as the file name, and the file is
            // expected in the app's "documents" folder.
            File file = new File(new File(details.getFilesDir(), "documents"), c.getString(0));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/brochure.pdf")), Files.readAllBytes(file.toPath()));
        }
    }
}
