/*
 * Turns a ZXing scan result into the text and format name the UI uses, dropping the last character
 * of UPC-A codes when a boolean resource asks for it.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;

import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;

public class BarcodeScanHelper {

    public static String getResult(IntentResult scanResult, Context context) {
        boolean trimChecksumDigit =
                context.getResources().getBoolean(R.bool.drarivio_barcode_scan_trim_checksum_digit);
        if (trimChecksumDigit && "UPC_A".equals(scanResult.getFormatName())) {
            // Drops the final character, so a 12-digit UPC-A value comes back as its first 11
            // digits.
            return scanResult.getContents().substring(0, scanResult.getContents().length() - 1);
        }
        return scanResult.getContents();
    }

    public static String getFormat(IntentResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        return scanResult.getFormatName();
    }

}
