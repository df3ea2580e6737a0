/*
 * Hosts a WebViewFragment built from the intent. The intent's data URI is passed as its URL, and
 * the home button closes the activity.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.drarivio.android.ui.fragments.WebViewFragment;

public class WebViewActivity extends DrarivioFragmentActivity {

    private WebViewFragment mBaseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data URI is put first, so an intent extra with the same key, copied by putAll,
        // replaces it.
        Bundle args = new Bundle();
        if(getIntent().getDataString() != null)
            args.putString("EXTRA_WEB_URL", getIntent().getDataString());
        if(getIntent() != null && getIntent().getExtras() != null)
            args.putAll(getIntent().getExtras());
        mBaseFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
        setFragment(mBaseFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delegates to the fragment and relies on onCreate having created it.
     */
    public void loadUrl(String url) {
        mBaseFragment.loadUrl(url);
    }
}
