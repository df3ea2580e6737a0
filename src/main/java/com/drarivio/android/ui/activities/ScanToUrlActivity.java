package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.android.ui.views.KioskGrid;

/**
 * Scans a code and opens EXTRA_URL, its ${scannedText} and ${scannedType} filled in, in a WebView
 */
public class ScanToUrlActivity extends DrarivioFragmentActivity {

	public static final String EXTRA_URL = "EXTRA_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// launch the zxing activity for result
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
		integrator.addExtra("EXTRA_ALLOW_TEXT_ENTRY", true);
		integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// open the page for a scanned code; either way this activity is done
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null && scanResult.getContents() != null) {
			startActivity(buildUrlIntent(BarcodeScanHelper.getResult(scanResult, this), BarcodeScanHelper.getFormat(scanResult)));
		}
		finish();
	}

	/**
	 * The intent that opens the page for a scanned code
	 */
	protected Intent buildUrlIntent(String scannedText, String scannedType) {
		String url = getIntent().getStringExtra(EXTRA_URL).replace("${scannedText}", scannedText).replace("${scannedType}", scannedType);
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.setData(Uri.parse(KioskGrid.parseUrl(url)));
		intent.putExtra(EXTRA_ACTIVITY_TITLE, getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
		return intent;
	}
}
