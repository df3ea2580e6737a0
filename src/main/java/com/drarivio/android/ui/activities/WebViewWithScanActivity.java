/*
 * Extends the web view screen with a SCAN action. It starts a barcode scan, fills the scanned text
 * and format into a URL template taken from the intent, and loads the resulting URL in the
 * existing web view. The activity finishes at once if no template is given, and also when a scan
 * result comes back with any code other than OK.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.android.ui.views.KioskGrid;

public class WebViewWithScanActivity extends WebViewActivity {

    /**
     * Intent extra key holding the URL template with ${scannedText} and ${scannedType}
     * placeholders.
     */
    public static final String EXTRA_SCAN_URL = "EXTRA_ADD_TO_CART_URL";

    private static final int MENU_ITEM_SCAN = Menu.FIRST;

    private String mScanUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent onCreate has already attached the fragment, but without a template a scan
        // result could not be used, so the activity closes.
        if(getIntent() == null || !getIntent().hasExtra(EXTRA_SCAN_URL)) {
            // cannot work without a scan URL
            finish();
            return;
        }

        mScanUrl = getIntent().getStringExtra(EXTRA_SCAN_URL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scan item is always shown in the action bar rather than in the overflow menu.
        menu.add(Menu.NONE, MENU_ITEM_SCAN, Menu.NONE, "SCAN")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_SCAN) {
            loadBarcodeScanner();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled or failed scan closes the whole activity, not just the scanner.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        // If we have a barcode, load the scan URL filled in with it
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            final String resultText = BarcodeScanHelper.getResult(result, this);
            final String format = BarcodeScanHelper.getFormat(result);
            // Each placeholder is replaced wherever it occurs; for example the template
            // "c=${scannedText}&t=${scannedType}" with text 123 and format F gives "c=123&t=F",
            // which is then turned into a URL by KioskGrid.parseUrl.
            final String openAction = mScanUrl.replace("${scannedText}", resultText).replace("${scannedType}", format);
            final String resultUrl = KioskGrid.parseUrl(openAction);
            loadUrl(resultUrl);
        }
    }

    protected void loadBarcodeScanner() {
        // Uses the app's own capture activity, allows typing a code by hand and accepts every
        // barcode type; the result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
        integrator.addExtra("EXTRA_ALLOW_TEXT_ENTRY", true);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }
}
