/*
 * Robolectric tests of the kiosk grid's actions, served from a local file server. Each test clicks
 * a kiosk entry, and start() checks which activity the resulting intent targets, then builds it.
 * page() waits for the web view's last loaded URL. Scanner results are fed back through scan(),
 * and the report action goes through the GeoFence service before an activity is started.
 */
package com.drarivio.briefcase.views;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.KioskActivityTest;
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
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class KioskActionHandlerBriefcaseTest extends AppTestCase {

    /**
     * Base URL of the local file server; each expected page URL is built from it.
     */
    private static final String FILES = "http://127.0.0.1:8765/files/";
    private KioskGrid mKiosk;

    @Before
    public void openKioskSignedIn() {
        waitForSettings();
        signIn("alice", "wonderland");
        mKiosk = KioskActivityTest.open(null);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early if a kiosk action targets a different activity than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String page(Object activityOrView) {
        // Takes either an activity, whose web view has id web_view, or a WebView itself, such as
        // SPI's off-screen sign-in view.
        WebView web = activityOrView instanceof WebView ? (WebView) activityOrView : ((Activity) activityOrView).findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The scanner that the activity opened reads the code. */
    private static void scan(Activity activity, String code) {
        // Answers the scanner request the activity made, as an EAN-13 read.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    @Test
    public void shoppingCartShowsTheCartAndScanToOrderAddsTheScannedCode() {
        assertEquals(FILES + "cart.html?member=A-1001", page(start(ShoppingCartWebViewActivity.class, KioskActivityTest.click(mKiosk, "Shopping Cart"))));
        Activity order = start(ShoppingCartWebViewActivity.class, KioskActivityTest.click(mKiosk, "Scan to Order"));
        scan(order, "0012345");
        // The scanned code is sent to the cart page as its add parameter.
        assertEquals(FILES + "cart.html?add=0012345", page(order));
    }

    @Test
    public void reportOpensForTheUserOnceGeoFenceBroadcastsItsLocations() {
        // Field Report starts a service rather than an activity; its intent is handed to GeoFence,
        // which then starts the report from the kiosk's context.
        mKiosk.getAdapter().getView(KioskActivityTest.names(mKiosk).indexOf("Field Report"), null, mKiosk).performClick();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GeoFence.class, update).create().startCommand(0, 1);
        Intent report = waitForStarted((Activity) mKiosk.getContext());
        // The query is stripped for this check, and the user name is checked from it separately.
        assertEquals(FILES + "report.html", report.getDataString().replaceFirst("\\?.*", ""));
        assertEquals("alice", report.getData().getQueryParameter("User_Name"));
    }

    @Test
    public void singleSignOnSitesSignInWithTheUsersToken() {
        // %s takes each site's name; the token is the signed-in session's token.
        String login = FILES + "partner.html?site=%s&token=" + Drarivio.getToken().getToken();
        assertEquals(String.format(login, "ocpro"), page(start(OcProActivity.class, KioskActivityTest.click(mKiosk, "OC Pro"))));
        assertEquals(String.format(login, "comfortsite"), page(start(ComfortsiteActivity.class, KioskActivityTest.click(mKiosk, "Comfortsite"))));
        assertEquals(String.format(login, "asdealer"), page(start(ASDealerNetActivity.class, KioskActivityTest.click(mKiosk, "AS Dealer Net"))));

        // SPI signs in off screen, then shows the success page
        SpiSsoActivity spi = start(SpiSsoActivity.class, KioskActivityTest.click(mKiosk, "SPI"));
        // The sign-in view is a private field, so it is read by reflection.
        WebView signIn = ReflectionHelpers.getField(spi, "mSignInView");
        assertEquals(String.format(login, "spi"), page(signIn));
        // Robolectric's web view does not call its client, so the test fires onPageFinished itself
        // to let SPI go on to the success page.
        shadowOf(signIn).getWebViewClient().onPageFinished(signIn, page(signIn));
        assertEquals(FILES + "cart.html?site=spi", page(spi));

        // SPI scan: the scanned code goes into the success page
        Activity spiScan = start(SpiBarcodeScannerActivity.class, KioskActivityTest.click(mKiosk, "SPI Scan"));
        scan(spiScan, "0012345");
        // The scanner activity passes the code on to SpiSsoActivity inside the SuccessUrl extra.
        Intent sso = shadowOf(spiScan).getNextStartedActivity();
        assertEquals(FILES + "cart.html?site=spi&item=0012345", start(SpiSsoActivity.class, sso).getIntent().getStringExtra("SuccessUrl"));
    }
}
