/*
 * Hosts a WebView with JavaScript enabled. Every URL is loaded through loadUrl, which first passes
 * it through DrarivioApplication.modifyUrl. The EXTRA_WEB_URL argument, when present, is loaded as
 * the view is created.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;

/**
 * Shows a web page: the EXTRA_WEB_URL argument, or the URL given to loadUrl().
 */
public class WebViewFragment extends DrarivioBaseFragment {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, null);

        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Keep links inside this web view
        mWebView.setWebViewClient(new WebViewClient());

        if (getArguments() != null && getArguments().getString("EXTRA_WEB_URL") != null)
            loadUrl(getArguments().getString("EXTRA_WEB_URL"));

        return view;
    }

    public void loadUrl(String url) {
        // mWebView is assigned only in onCreateView, so calls must come after the view exists and
        // while the fragment is attached to an activity.
        mWebView.loadUrl(((DrarivioApplication) getActivity().getApplication()).modifyUrl(url));
    }
}
