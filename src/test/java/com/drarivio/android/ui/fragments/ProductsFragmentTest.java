package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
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

    private static Intent products(String filters) {
        return new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName())
                .putExtra(ProductsFragment.EXTRA_FILTERS, filters);
    }

    private static ProductDetails details(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        Intent intent = waitForStarted((Activity) list.getContext());
        return Robolectric.buildActivity(ProductDetails.class, intent).setup().get();
    }

    @After
    public void forgetFavorites() {
        ReflectionHelpers.setStaticField(FavoriteProducts.class, "sInstance", null);
    }

    @Test
    public void listsTheProductsOfTheKioskFilters() {
        Intent kiosk = KioskActivityTest.click(KioskActivityTest.open(KioskActivityTest.click(KioskActivityTest.open(null), "Catalog")), "Products");
        ListView list = EventsFragmentTest.list(kiosk);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Boiler Installation Guide", EventsFragmentTest.title(list, 0));
    }

    @Test
    public void searchNarrowsAndAFavoriteShowsAfterARestart() {
        ListView list = EventsFragmentTest.list(products("heating"));
        assertEquals(2, list.getAdapter().getCount());
        ProductsFragment fragment = (ProductsFragment) ((DrarivioFragmentActivity) list.getContext()).getSupportFragmentManager()
                .findFragmentByTag(ProductsFragment.class.getName());
        fragment.onQueryTextChange("pump");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Heat Pump Overview", EventsFragmentTest.title(list, 0));

        details(list, 0).findViewById(R.id.row_favorite).performClick();
        forgetFavorites(); // as a new process would
        ListView favorites = EventsFragmentTest.list(products(null).putExtra(ProductsFragment.EXTRA_FAVORITES, true));
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Heat Pump Overview", EventsFragmentTest.title(favorites, 0));
    }

    @Test
    public void openInDownloadsTheMediaAndSharesItThroughTheFileProvider() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfViewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        ProductDetails details = details(EventsFragmentTest.list(products("heating")), 0);
        details.findViewById(R.id.row_open_in).performClick();
        Intent chooser = waitForStarted(details);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("com.drarivio.briefcase.fileprovider", uri.getAuthority());
        assertEquals("application/pdf", view.getType());
        // the provider resolves the shared file in the documents folder, downloaded whole
        try (Cursor c = details.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            File file = new File(new File(details.getFilesDir(), "documents"), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/brochure.pdf")), Files.readAllBytes(file.toPath()));
        }
    }
}
