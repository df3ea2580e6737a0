/*
 * Reuses ScanToUrlActivity's scan-then-open flow but opens SpiSsoActivity instead of a web view of
 * EXTRA_URL. The login URL is passed on unchanged. The success URL gets ${scannedText} and
 * ${scannedType} filled in.
 */
package com.drarivio.briefcase.activities;

import android.content.Intent;

import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;
import com.drarivio.briefcase.activities.sso.SsoWebViewActivity;

/**
 * Scans a code, then signs in to SPI through EXTRA_LOGIN_URL and opens EXTRA_SUCCESS_URL with the
 * code filled in (${scannedText}, ${scannedType}).
 */
public class SpiBarcodeScannerActivity extends ScanToUrlActivity {

    /**
     * The intent extra names here differ from SsoWebViewActivity's "LoginUrl" and "SuccessUrl"
     * keys; buildUrlIntent copies each value over to those keys.
     */
    public static final String EXTRA_LOGIN_URL = "EXTRA_LOGIN_URL";
    public static final String EXTRA_SUCCESS_URL = "EXTRA_SUCCESS_URL";

    @Override
    protected Intent buildUrlIntent(String scannedText, String scannedType) {
        Intent intent = new Intent(this, SpiSsoActivity.class);
        intent.putExtra(SsoWebViewActivity.EXTRA_LOGIN_URL, getIntent().getStringExtra(EXTRA_LOGIN_URL));
        // Every occurrence is replaced; the template "item?c=${scannedText}" with the scan "42"
        // becomes "item?c=42".
        intent.putExtra(SsoWebViewActivity.EXTRA_SUCCESS_URL, getIntent().getStringExtra(EXTRA_SUCCESS_URL)
                .replace("${scannedText}", scannedText).replace("${scannedType}", scannedType));
        return intent;
    }
}
