/*
 * Fragment base that works out a page name, a page title and an ad context, sends page entry and
 * exit metrics through MetricsService, and shows the chosen ad view and the action bar title. A
 * subclass sets its name before calling super.onCreate, because onCreate sends the entry metric.
 * onCreate then settles the title and ad context, onActivityCreated applies them to the view and
 * the action bar, and onDestroy sends the exit metric under the same name.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.AdView;
import com.drarivio.sdk.services.MetricsService;

/**
 * Base class handling metric entry and exit. Your fragment should subclass this class and 
 * call setPageName() with an identifier for this page, if you want to collect metrics
 * from your custom pages.
 * 
 * Example:
 * 
 * <pre>
 * <code>
 *	public class SampleFragment extends DrarivioBaseFragment {
 *
 *		...
 *		
 *		@Override
 *		public void onCreate(Bundle savedInstanceState) {
 *			setPageName("Sample");
 *
 *			super.onCreate(savedInstanceState);
 *			
 *			....
 *		}
 *		...
 *	}
 * </code>
 * </pre>
 * 
 */
public class DrarivioBaseFragment extends Fragment {
	private String mPageName = null;
	private String mAdContext = null;
	private String mPageTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A metric-name argument replaces any name the subclass set earlier, and through
		// setPageName it also becomes the ad context if none is set yet.
		if (getArguments() != null && getArguments().containsKey("EXTRA_ACTIVITY_METRIC_NAME"))
			setPageName(getArguments().getString("EXTRA_ACTIVITY_METRIC_NAME"));

		// The title falls back to the name and the name falls back to the title; e.g. arguments
		// holding only the title "News" give name, title and ad context all "News".
		if (getArguments() != null && getArguments().containsKey("EXTRA_ACTIVITY_TITLE")) {
			mPageTitle = getArguments().getString("EXTRA_ACTIVITY_TITLE");
			if (mPageName == null)
				mPageName = mPageTitle;
		} else
			mPageTitle = mPageName;

		// An explicit ad-context argument wins; otherwise a value set earlier is kept, else the
		// page name is used.
		if (getArguments() != null && getArguments().containsKey("EXTRA_ACTIVITY_AD_CONTEXT"))
			mAdContext = getArguments().getString("EXTRA_ACTIVITY_AD_CONTEXT");
		else if (mAdContext == null)
			mAdContext = mPageName;

		// With no resolved name no entry metric is sent, and onDestroy skips the exit metric for
		// the same reason.
		if (mPageName != null)
			MetricsService.send(MetricsService.Type.ENTER_PAGE, mPageName, getActivity(), null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Ads show unless EXTRA_HIDE_ADS is true; a resource flag picks the top or bottom slot,
		// and a layout without that slot is skipped.
		if (getArguments() == null || !getArguments().getBoolean("EXTRA_HIDE_ADS", false)) {
			AdView adView = null;
			if (getResources().getBoolean(R.bool.drarivio_ad_on_top))
				adView = getView().findViewById(R.id.top_adview);
			else 
				adView = getView().findViewById(R.id.bottom_adview);

			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				if (mAdContext != null)
					adView.setAdContext(mAdContext);
			}
		}

        // The host activity must be an AppCompatActivity for this cast to succeed.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(mPageTitle);
        }
	}

	/**
	 * Back-button hooks that do nothing by default, with overrideBackButton reporting false.
	 */
	public void onBackButton() {}
	public boolean overrideBackButton() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPageName != null) 
			MetricsService.send(MetricsService.Type.EXIT_PAGE, mPageName, getActivity(), null);
	}

	/**
	 * Also copies the name into the ad context, but only when no ad context has been set yet.
	 */
	protected void setPageName(String pageName) {
		mPageName = pageName;
		if (mAdContext == null)
			mAdContext = mPageName;
	}

	protected String getPageName() {
		return mPageName;
	}

	protected void setAdContext(String adContext) {
		mAdContext = adContext;
	}

	public interface FragmentLoadedListener {
		void OnFragmentLoaded(Fragment fragment);
	}
}
