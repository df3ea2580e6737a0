package com.drarivio.briefcase.activities.sso;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.views.KioskGrid;

/**
 * Single sign-on to a partner site: its login URL, filled in with the user's values
 * (${token} and the user's params, see KioskGrid.parseUrl), signs the user in. Without a
 * success URL the login page is shown; with one, the login runs off screen and the success page
 * is shown once it has loaded.
 */
public abstract class SsoWebViewActivity extends WebViewActivity {

    public static final String EXTRA_LOGIN_URL = "LoginUrl";
    public static final String EXTRA_SUCCESS_URL = "SuccessUrl";

    private boolean mSignedIn = false;
    private WebView mSignInView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String loginUrl = KioskGrid.parseUrl(getIntent().getStringExtra(EXTRA_LOGIN_URL));
        final String successUrl = getIntent().getStringExtra(EXTRA_SUCCESS_URL);
        if (successUrl == null) {
            getIntent().setData(Uri.parse(loginUrl));
        }

        super.onCreate(savedInstanceState);

        if (successUrl != null) {
            setProgressDialog(ProgressDialog.show(this, "Please wait...", "Signing in...", true));
            mSignInView = new WebView(this);
            mSignInView.getSettings().setJavaScriptEnabled(true);
            mSignInView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (mSignedIn) {
                        return;
                    }
                    mSignedIn = true;
                    setProgressDialog(null);
                    loadUrl(KioskGrid.parseUrl(successUrl));
                }
            });
            mSignInView.loadUrl(loginUrl);
        }
    }
}
