package com.drarivio.briefcase.activities;

import android.os.Bundle;

import com.drarivio.android.ui.activities.WebViewWithScanActivity;

/**
 * The shopping cart's web view: scanned codes go to the add-to-cart URL. With EXTRA_SCAN_FIRST
 * the scanner opens at once.
 */
public class ShoppingCartWebViewActivity extends WebViewWithScanActivity {

    public static final String EXTRA_SCAN_FIRST = "EXTRA_SCAN_FIRST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SCAN_FIRST, false)) {
            loadBarcodeScanner();
        }
    }
}
