package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.DrarivioBaseFragment;

/**
 * An activity wrapper for a fragment derived from DrarivioBaseFragment
 */
public class DrarivioFragmentActivity extends DrarivioBaseActivity {

	/**
	 * This activity should be passed the name of the fragment class to create using the following extra key
	 */
	public static final String EXTRA_FRAGMENT_CLASS_NAME = "EXTRA_FRAGMENT_CLASS_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// super
		super.onCreate(savedInstanceState);

		// set the layout
		setContentView(getLayout());

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // show the action bar back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            if (getIntent().hasExtra(EXTRA_ACTIVITY_TITLE)) {
                getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
            }
        }

		// only allow the fragment class to be set in the intent
		if (getIntent().hasExtra(EXTRA_FRAGMENT_CLASS_NAME)) {

			// get the fragment class name
			String fragmentClassName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
			
			// check if the fragment has already been created
			if (getSupportFragmentManager().findFragmentByTag(fragmentClassName) != null) {
				return;
			}

			// create the fragment and set it on the activity
			Fragment fragment = null;
			try {
				fragment = android.support.v4.app.Fragment.instantiate(this, fragmentClassName,
						getIntent().getExtras());
			} catch (Exception e) {
				throw new RuntimeException("Error instantiating fragment named: " + fragmentClassName, e);
			}
			setFragment(fragment, fragmentClassName);
		}
	}

	/**
	 * Returns the layout for this activity
	 * 
	 * @return the layout resource id
	 */
	protected int getLayout() {
		return R.layout.activity_fragment;
	}

	/**
	 * Sets the fragment to be displayed in this activity; the fragment name will be the key used for accessing the
	 * fragment later
	 * 
	 * @param fragment the fragment to display
	 */
	public void setFragment(Fragment fragment) {
		setFragment(fragment, fragment.getClass().getName());
	}

	/**
	 * Sets the fragment to be displayed in this activity; you can specify an alternative name for later access
	 * 
	 * @param fragment the fragment to display
	 * @param fragmentName the tag used for the fragment
	 */
	public void setFragment(Fragment fragment, String fragmentName) {

		// set the fragment on the activity
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.custom, fragment, fragmentName);
		transaction.commit();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
		// see if the fragment wants to override the back button functionality
		android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.custom);
		if (fragment instanceof DrarivioBaseFragment) {
			DrarivioBaseFragment baseFragment = (DrarivioBaseFragment) fragment;
			if (baseFragment.overrideBackButton()){
				baseFragment.onBackButton();
				return;
			}
		}
		
		// call back on the super if not overriding the back button
		super.onBackPressed();
	}
	
}
