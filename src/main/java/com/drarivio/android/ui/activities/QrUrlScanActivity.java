package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.utils.BarcodeScanHelper;

import java.util.Collections;

/**
 * Scans an QR code with URL and loads the URL in a WebView
 */
public class QrUrlScanActivity extends DrarivioFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// launch the zxing activity for result
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
		integrator.initiateScan(Collections.singleton("QR_CODE"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// get the result
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null && scanResult.getContents() != null) {

			// get the result
			String url = BarcodeScanHelper.getResult(scanResult, this);

			// validate the url
			if (!URLUtil.isValidUrl(url)) {

				// show a dialog indicating there was an error
				new AlertDialog.Builder(this)
						.setTitle("Error")
						.setMessage("Invalid URL")
						.setPositiveButton(android.R.string.ok, null)
							.show();
				return;
			}

			// create a web view activity
			Intent useWebViewActivityForQr = new Intent(this, WebViewActivity.class);
			useWebViewActivityForQr.setData(Uri.parse(url));

			// and finish this activity, then launch the new one
			finish();
			startActivity(useWebViewActivityForQr);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// if the user canceled the activity, then finish
			finish();
		}
	}
}
