package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.AdView;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

/**
 * A base class that handles much of the boilerplate required for common tasks in Drarivio activities.
 */
public class DrarivioBaseActivity extends AppCompatActivity {

	/**
	 * The activity metric name will be read from the intent that is used to start the activity
	 */
	public static final String EXTRA_ACTIVITY_METRIC_NAME = "EXTRA_ACTIVITY_METRIC_NAME"; // should be a string

	/**
	 * The activity title will be read from the intent that is used to start the activity
	 */
	public static final String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE"; // should be a string

	/**
	 * The activity ad context will be read from the intent that is used to start the activity
	 */
	public static final String EXTRA_ACTIVITY_AD_CONTEXT = "EXTRA_ACTIVITY_AD_CONTEXT"; // should be a string

	/**
	 * The Ad for this activity will not be displayed if this boolean is set to true in the starting intent
	 */
	public static final String EXTRA_HIDE_ADS = "EXTRA_HIDE_ADS"; // should be a boolean

	private String mPageName = null;
	private String mAdContext = null;
	private String mPageTitle = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// call the super first
		super.onCreate(savedInstanceState);

		// mPageName is only set if specified
		if (getIntent().hasExtra(EXTRA_ACTIVITY_METRIC_NAME)) {
			setPageName(getIntent().getStringExtra(EXTRA_ACTIVITY_METRIC_NAME));
		}

		// mPageTitle is set if specified, or if only mPageName is is specified
		if (getIntent().hasExtra(EXTRA_ACTIVITY_TITLE)) {
			mPageTitle = getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE);
			if (mPageName == null) {
				mPageName = mPageTitle;
			}
		}
		if (mPageTitle == null) {
			mPageTitle = mPageName;
		}

		// mAdContext is set if specified, or if only mPageName is specified
		if (getIntent().hasExtra(EXTRA_ACTIVITY_AD_CONTEXT)) {
			mAdContext = getIntent().getStringExtra(EXTRA_ACTIVITY_AD_CONTEXT);
		}
		if (mAdContext == null) {
			mAdContext = mPageName;
		}

		// only send a metric if the page name has been set
		if (mPageName != null && sendAdsAndMetrics()) {
			MetricsService.send(MetricsService.Type.ENTER_PAGE, mPageName, this, null);
		}
		
		// set the screen to always be portrait if required
		if (getResources().getBoolean(R.bool.drarivio_all_pages_portrait)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// keep the screen always on if required
		if (getResources().getBoolean(R.bool.drarivio_screen_always_on)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		

	}

	@Override
	protected void onResume() {

		// call the super
		super.onResume();

		// show the ad unless it is hidden by the intent or this is a DrarivioFragmentActivity
		if (!getIntent().getBooleanExtra(EXTRA_HIDE_ADS, false) && sendAdsAndMetrics()) {
			AdView adView = null;
			if (getResources().getBoolean(R.bool.drarivio_ad_on_top)) {
				adView = (AdView) findViewById(R.id.top_adview);
			} else {
				adView = (AdView) findViewById(R.id.bottom_adview);
			}
			// if there was no ad view just forget the whole thing
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				if (mAdContext != null) {
					adView.setAdContext(mAdContext);
				}
			}
		}

		// update the actionbar based on the Drarivio settings
		updateActionBarColor();

		// get the actionbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// set the page title if exists
			if (mPageTitle != null && sendAdsAndMetrics()) {
				actionBar.setTitle(mPageTitle);
			}
			// show the action bar back button
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if (mPageName != null && sendAdsAndMetrics()) {
			MetricsService.send(MetricsService.Type.EXIT_PAGE, mPageName, this, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setPageName(String pageName) {
		mPageName = pageName;
		if (mAdContext == null) {
			mAdContext = pageName;
		}
	}
	
	protected void setAdContext(String context){
		mAdContext = context;
	}

	protected String getPageName() {
		return mPageName;
	}

	protected void setPageTitle(String pageTitle) {
		mPageTitle = pageTitle;
	}

	protected void updateActionBarColor() {

		// get the actionbar
		if (getSupportActionBar() != null) {

			int defaultColor = getResources().getColor(R.color.primary);
			String stringColor = Drarivio.getSettings().getString("primaryColor", null);
			if (stringColor != null) {
				try {
					defaultColor = Color.parseColor(stringColor);
				} catch (IllegalArgumentException e) {
					// keep the default color if the setting is not a valid color
				}
			}

			// get and set the color
			ColorDrawable newColor = new ColorDrawable(defaultColor);
			getSupportActionBar().setBackgroundDrawable(newColor);
		}
	}

	private boolean sendAdsAndMetrics() {
		return !(this instanceof DrarivioFragmentActivity);
	}

	protected void setProgressDialog(ProgressDialog dialog) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = dialog;
	}

	protected ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
	
    
}
