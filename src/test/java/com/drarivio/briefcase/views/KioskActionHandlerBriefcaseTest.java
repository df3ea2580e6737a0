package com.drarivio.briefcase.views;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.activities.KioskActivityTest;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.views.KioskGrid;
import com.drarivio.briefcase.activities.ShoppingCartWebViewActivity;
import com.drarivio.briefcase.activities.SpiBarcodeScannerActivity;
import com.drarivio.briefcase.activities.sso.ASDealerNetActivity;
import com.drarivio.briefcase.activities.sso.ComfortsiteActivity;
import com.drarivio.briefcase.activities.sso.OcProActivity;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class KioskActionHandlerBriefcaseTest extends AppTestCase {

    private static final String FILES = "http://127.0.0.1:8765/files/";

    private KioskGrid mKiosk;

    @Before
    public void openKioskSignedIn() {
        waitForSettings();
        signIn("alice", "wonderland");
        mKiosk = KioskActivityTest.open(null);
    }

    private <T extends Activity> T start(Class<T> type, String tile) {
        Intent intent = KioskActivityTest.click(mKiosk, tile);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String page(WebView web) {
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String page(Activity activity) {
        return page((WebView) activity.findViewById(R.id.web_view));
    }

    /** The scanner the activity opened reads the code. */
    private static void scan(Activity activity, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomBarcodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    @Test
    public void shoppingCartShowsTheCartAndScanToOrderAddsTheScannedCode() {
        ShoppingCartWebViewActivity cart = start(ShoppingCartWebViewActivity.class, "Shopping Cart");
        assertEquals(FILES + "cart.html?member=A-1001", page(cart));
        assertEquals(FILES + "cart.html?add=${scannedText}", cart.getIntent().getStringExtra("EXTRA_ADD_TO_CART_URL"));

        ShoppingCartWebViewActivity order = start(ShoppingCartWebViewActivity.class, "Scan to Order");
        scan(order, "0012345");
        assertEquals(FILES + "cart.html?add=0012345", page(order));
    }

    @Test
    public void reportOpensWithTheUserAndTheLocationsGeoFenceBroadcasts() {
        mKiosk.getAdapter().getView(KioskActivityTest.names(mKiosk).indexOf("Field Report"), null, mKiosk).performClick();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeoFence.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(GeoFence.class, update).create().startCommand(0, 1);
        Intent report = waitForStarted((Activity) mKiosk.getContext());
        assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("alice", report.getData().getQueryParameter("User_Name"));
        assertEquals(FILES + "report.html", report.getDataString().replaceFirst("\\?.*", ""));
    }

    @Test
    public void singleSignOnSitesSignInWithTheUsersToken() {
        String token = Drarivio.getToken().getToken();
        assertEquals(FILES + "partner.html?site=ocpro&token=" + token, page(start(OcProActivity.class, "OC Pro")));
        assertEquals(FILES + "partner.html?site=comfortsite&token=" + token, page(start(ComfortsiteActivity.class, "Comfortsite")));
        assertEquals(FILES + "partner.html?site=asdealer&token=" + token, page(start(ASDealerNetActivity.class, "AS Dealer Net")));

        // SPI signs in off screen, then shows the success page
        SpiSsoActivity spi = start(SpiSsoActivity.class, "SPI");
        WebView signIn = ReflectionHelpers.getField(spi, "mSignInView");
        assertEquals(FILES + "partner.html?site=spi&token=" + token, page(signIn));
        shadowOf(signIn).getWebViewClient().onPageFinished(signIn, page(signIn));
        assertEquals(FILES + "cart.html?site=spi", page(spi));

        // SPI scan: the scanned code goes into the success page
        SpiBarcodeScannerActivity spiScan = start(SpiBarcodeScannerActivity.class, "SPI Scan");
        scan(spiScan, "0012345");
        Intent sso = shadowOf(spiScan).getNextStartedActivity();
        assertEquals(SpiSsoActivity.class.getName(), sso.getComponent().getClassName());
        assertEquals(FILES + "cart.html?site=spi&item=0012345", sso.getStringExtra("SuccessUrl"));
        assertEquals(FILES + "partner.html?site=spi&token=${token}", sso.getStringExtra("LoginUrl"));
    }
}
