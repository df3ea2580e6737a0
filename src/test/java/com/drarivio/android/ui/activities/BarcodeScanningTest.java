/*
 * Robolectric tests for the barcode scanner activity and the screens that launch it. They cover
 * text entry, auto and manual scanning, photo and remembered tabs, and tile actions that open a
 * scanned URL, fill a URL template or collect codes into a mail. Camera decodes are simulated by
 * invoking the scanner's private callback field through reflection. scanFor passes a caller's
 * startActivityForResult request to a fresh scanner and feeds the scanner's answer back to the
 * caller. Tile actions are parsed by the application's handler on a bare host activity, which
 * yields the intent each screen is built from.
 */
package com.drarivio.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.testsupport.AppTestCase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BarcodeScanningTest extends AppTestCase {

    /**
     * The same page URL serves as the scanned QR payload and as the base of every URL template;
     * assertions compare against it.
     */
    private static final String PAGE = "http://127.0.0.1:8765/files/help.html";

    @Before
    public void speaker() {
        // the scanner beeps on a scan: let the media player play any sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static CustomBarcodeScannerActivity scanner(Intent request) {
        return Robolectric.buildActivity(CustomBarcodeScannerActivity.class, request).setup().get();
    }

    /** The camera: hand the scanner a decode through its own callback. */
    private static void decode(CustomBarcodeScannerActivity scanner, String text, BarcodeFormat format) throws Exception {
        // Reads the scanner's private field named callback, so renaming that field breaks these
        // tests.
        Field callback = CustomBarcodeScannerActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(new BarcodeResult(new Result(text, null, new ResultPoint[0], format), null));
    }

    /** Scan a code on the scanner the caller asked for, and hand the scanner's answer back to the caller. */
    private static void scanFor(Activity caller, String text, BarcodeFormat format) throws Exception {
        // Uses the intent of the caller's last startActivityForResult, so the caller must already
        // have asked for a scan.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        CustomBarcodeScannerActivity scanner = scanner(request);
        shadowOf(scanner).getNextStartedActivity(); // the scanner's camera permission request, if it asked
        decode(scanner, text, format);
        // The result is returned with the same request intent, so the caller's onActivityResult
        // sees the request code it used.
        shadowOf(caller).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Run a kiosk action as a tile would, and return the activity it starts. */
    private static Intent kioskAction(String attributes) {
        // A plain Activity hosts the action, so the intent it starts can be read from the host's
        // shadow; the second argument is passed as null.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ((DrarivioApplication) RuntimeEnvironment.getApplication()).getKioskActionHandler().parseAction(new OpenAction("Scan", attributes), null, host);
        // Null when the action started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void typedTextReturnsQrCodeAndEmptyEntryNothing() {
        waitForSettings();
        CustomBarcodeScannerActivity scanner = scanner(new Intent(RuntimeEnvironment.getApplication(), CustomBarcodeScannerActivity.class)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_TEXT_ENTRY, true));
        ((TabLayout) scanner.findViewById(R.id.tabLayout)).getTabAt(1).select();
        EditText text = scanner.findViewById(R.id.text);

        // Whitespace-only input is refused and the scanner stays open.
        text.setText("   ");
        scanner.findViewById(R.id.submit).performClick();
        assertFalse(scanner.isFinishing());

        // Input is trimmed and returned with QR_CODE as its format, even though it was typed.
        text.setText(" PART-42 ");
        scanner.findViewById(R.id.submit).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("PART-42", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void autoScanReturnsAtOnceManualOnlyOnCameraButtonWithinASecond() throws Exception {
        waitForSettings();
        Intent request = new Intent(RuntimeEnvironment.getApplication(), CustomBarcodeScannerActivity.class);
        CustomBarcodeScannerActivity auto = scanner(request);
        // In the default auto mode, the first decode finishes the scanner.
        decode(auto, "AUTO", BarcodeFormat.CODE_128);
        assertTrue(auto.isFinishing());
        assertEquals("AUTO", shadowOf(auto).getResultIntent().getStringExtra("SCAN_RESULT"));

        CustomBarcodeScannerActivity manual = scanner(request);
        // This switches the scanner to manual mode, where a decode alone does not finish it.
        manual.findViewById(R.id.auto_scan_button).performClick();
        decode(manual, "MANUAL", BarcodeFormat.CODE_128);
        assertFalse(manual.isFinishing());
        // Real time and looper time both pass 1.1 s, beyond the one-second window after the
        // decode.
        Thread.sleep(1100); // the scanner times decodes by the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        manual.findViewById(R.id.camera_button).performClick();
        // A decode older than a second is not accepted by the camera button.
        assertFalse(manual.isFinishing());

        decode(manual, "MANUAL", BarcodeFormat.CODE_128);
        // A fresh decode followed by the button within a second returns that code.
        manual.findViewById(R.id.camera_button).performClick();
        assertTrue(manual.isFinishing());
        assertEquals("MANUAL", shadowOf(manual).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void photoTabReturnsNoDecodeAndRememberedTextTabKeepsCameraOff() throws Exception {
        waitForSettings();
        // Grants camera permission and adds a camera, so the scanner could open one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CustomBarcodeScannerActivity photo = scanner(new Intent(RuntimeEnvironment.getApplication(), CustomBarcodeScannerActivity.class)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_PHOTO_ENTRY, true));
        ((TabLayout) photo.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // On the photo tab a live camera decode is ignored.
        decode(photo, "NOT-A-PHOTO", BarcodeFormat.CODE_128);
        assertFalse(photo.isFinishing());

        Intent textEntry = new Intent(RuntimeEnvironment.getApplication(), CustomBarcodeScannerActivity.class)
                .putExtra(CustomBarcodeScannerActivity.EXTRA_ALLOW_TEXT_ENTRY, true);
        ((TabLayout) scanner(textEntry).findViewById(R.id.tabLayout)).getTabAt(1).select();
        CustomBarcodeScannerActivity text = scanner(textEntry); // opens on the remembered text tab
        // A null camera instance means the text tab never started the camera.
        assertNull(((DecoratedBarcodeView) text.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView().getCameraInstance());
    }

    @Test
    public void qrUrlScanOpensUrlRefusesTextAndEndsOnCancel() throws Exception {
        waitForSettings();
        // The action string yields the intent for this screen; on start the screen asks for a
        // scan, which scanFor answers.
        QrUrlScanActivity scan = Robolectric.buildActivity(QrUrlScanActivity.class, kioskAction("action,qrscanurl")).setup().get();
        scanFor(scan, PAGE, BarcodeFormat.QR_CODE);
        // A scanned URL opens the web view screen with the URL as its data.
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getDataString());

        // Built without an intent, which is enough to test how invalid and cancelled scans are
        // handled.
        QrUrlScanActivity bad = Robolectric.buildActivity(QrUrlScanActivity.class).setup().get();
        scanFor(bad, "just some text", BarcodeFormat.QR_CODE);
        assertFalse(bad.isFinishing());
        // Text that is not a URL shows an error dialog and leaves the screen open.
        assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        QrUrlScanActivity cancelled = Robolectric.buildActivity(QrUrlScanActivity.class).setup().get();
        // A cancelled scan result finishes the screen.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void webViewWithScanLoadsFilledUrlWithoutUpcCheckDigit() throws Exception {
        waitForSettings();
        // The placeholders ${scannedText} and ${scannedType} are filled with the scanned text and
        // the format name.
        Intent intent = kioskAction("action,urlWithScan;scan_to_url," + PAGE + "?code=${scannedText}&type=${scannedType}");
        WebViewWithScanActivity web = Robolectric.buildActivity(WebViewWithScanActivity.class, intent).setup().get();
        // The menu item Menu.FIRST starts the scan.
        shadowOf(web).clickMenuItem(Menu.FIRST);
        scanFor(web, "036000291452", BarcodeFormat.UPC_A);
        // Runs the posted page load before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The scanned 12-digit UPC-A code 036000291452 loads as 03600029145: the 11 digits without
        // the final check digit 2, with type UPC_A.
        assertEquals(PAGE + "?code=03600029145&type=UPC_A", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void scanToUrlOpensFilledUrl() throws Exception {
        waitForSettings();
        // Attributes are separated by ';' and each name from its value by ','; url_title becomes
        // the page's title extra.
        Intent intent = kioskAction("action,scanToUrl;url_title,Lookup;scan_to_url," + PAGE + "?code=${scannedText}&type=${scannedType}");
        ScanToUrlActivity scan = Robolectric.buildActivity(ScanToUrlActivity.class, intent).setup().get();
        scanFor(scan, "ABC-1", BarcodeFormat.CODE_128);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Both placeholders are filled with the text and the format name; CODE_128 has no check
        // digit to drop.
        assertEquals(PAGE + "?code=ABC-1&type=CODE_128", page.getDataString());
        assertEquals("Lookup", page.getStringExtra(DrarivioBaseActivity.EXTRA_ACTIVITY_TITLE));
        // The scan screen closes once it has opened the page.
        assertTrue(scan.isFinishing());
    }

    /** Fill the field dialog of a scanned code and confirm it. */
    private static void fill(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds one field per child, in order. values[i] fills child i,
        // and a null leaves that field as it is.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                ((EditText) fields.getChildAt(i)).setText(values[i]);
        // The positive button confirms; idling runs the work the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanToListMailsTwoCodesWithTheirFields() throws Exception {
        waitForSettings();
        // From the fill calls and the mail text, field 0 is the group field (Room) and field 1 the
        // custom field (Qty).
        Intent intent = kioskAction("action,scanToList;custom_fields,Qty;group_field,Room;email_to_address,orders@briefcase.example");
        ScanToListActivity list = Robolectric.buildActivity(ScanToListActivity.class, intent).setup().get();
        list.findViewById(R.id.scan).performClick();
        scanFor(list, "111", BarcodeFormat.CODE_128);
        fill("Lab", "2");
        list.findViewById(R.id.scan).performClick();
        scanFor(list, "222", BarcodeFormat.CODE_128);
        fill(null, "5"); // the room stays as for the code before

        list.findViewById(R.id.send).performClick();
        // The started intent wraps the mail in EXTRA_INTENT, so the mail's own extras are read
        // from that inner intent.
        Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"orders@briefcase.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The group line appears once at the top, then each code with its format and its fields,
        // with a blank line after each block.
        assertEquals("Room: Lab\n\n111 (CODE_128)\nQty: 2\n\n222 (CODE_128)\nQty: 5\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
