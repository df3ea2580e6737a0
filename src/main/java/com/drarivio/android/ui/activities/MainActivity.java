/*
 * Hosts the app's main screen: a toolbar, a side drawer of navigation entries and one fragment
 * container whose content changes as entries are picked. The drawer rows come from getNavItems and
 * are drawn by refreshNavList. Each click passes the row's title to onNavItemSelected, which maps
 * it to a fragment class and hands it to setFragment. On creation it also acts on extras in the
 * launching intent (push messages, deal ids, check-in locations, kiosk actions), sometimes after
 * resolving a Facebook user first, and warns when location providers are off. A saved-state flag
 * keeps these one-time alerts from repeating after recreation.
 */
package com.drarivio.android.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.InboxMessageAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses that change the drawer must override getNavItems and onNavItemSelected together,
 * because a row's title is the only link between the row and its destination.
 */
public class MainActivity extends DrarivioBaseActivity {
	/**
	 * Preference key recording whether the user has ever opened the drawer by hand; it is read in
	 * onCreate and set once in onDrawerOpened.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Saved-state key; onSaveInstanceState always stores true, so any recreated instance skips the
	 * intent alerts and kiosk action that the first instance already handled.
	 */
	private static final String EXTRA_SHOWN_ALERTS = "EXTRA_SHOWN_ALERTS";

	protected DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Current drawer entries in display order, replaced on every refreshNavList call; element 0 is
	 * the fragment shown on a fresh start.
	 */
	private List<NavItem> mListItems;
	private boolean mUserLearnedDrawer;

	/**
	 * True when onCreate received saved state; it stops the drawer from auto-opening after a
	 * rotation or restore.
	 */
	private boolean mFromSavedInstanceState;
	private View mDrawerView;
	
	/**
	 * Item id for the share entry added in onCreateOptionsMenu.
	 */
	private static final int MENU_SHARE = Menu.FIRST + 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Home");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Target view for every openDrawer and closeDrawer call in this class.
		mDrawerView = findViewById(R.id.drawer_view);

		// The platform closeButton id is reused here as the logout button, and the logout itself
		// is delegated to the application object.
		TextView btnLogout = (TextView) findViewById(android.R.id.closeButton);
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((DrarivioApplication) MainActivity.this.getApplication()).logout();
			}
		});
		// Anonymous users get no logout button; for signed-in users its background is tinted here
		// and again on every onResume.
		if (UsersService.isUserAnonymous(this))
			btnLogout.setVisibility(View.GONE);
		else
			updateCloseButtonColor();
		// Must run before the check below because it fills mListItems. The first entry is shown
		// only when the container exists and this is not a restore, since the fragment manager
		// re-adds restored fragments itself.
		refreshNavList();
		if (mListItems.isEmpty() == false)
			if (findViewById(android.R.id.custom) != null) {
				// Check whether the layout has the fragment container. If so,
				// we must add the first fragment
				if (savedInstanceState == null) {
					onNavItemSelected(mListItems.get(0).name);
				}
			}

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mFromSavedInstanceState = true;
		}

		// Links the toolbar home button to the drawer; both callbacks invalidate the menu so it is
		// rebuilt for the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to
					// prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer,
		// per the navigation drawer design guidelines.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mDrawerView);
		}

		mDrawerLayout.post(new Runnable() {
			// Defer code dependent on restoration of previous instance state.
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// Registered after the toggle is built so that drawer slides drive both the toggle icon
		// and the callbacks above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// With no username and login available, alerts wait for a Facebook user. If the settings
		// name a Facebook app and a token exists, a Graph request resolves the user and the three
		// intent checks run in its callback; if not, none of them run on this path.
		if (Drarivio.getUsername() == null && !getResources().getBoolean(R.bool.drarivio_no_login_available)) {
			if (Drarivio.getSettings().hasKey("facebookAppId") && AccessToken.getCurrentAccessToken() != null) {

				new GraphRequest(AccessToken.getCurrentAccessToken(), AccessToken.getCurrentAccessToken().getUserId(), null, HttpMethod.GET, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						// The username is built as "FACEBOOK." + user id + "." + name, with an
						// empty password; for example, id 42 and name "Ann Lee" give
						// "FACEBOOK.42.Ann Lee".
						String username = response.getJSONObject().optString("name");
						Drarivio.setUser("FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + username, "", Drarivio.SocialType.FACEBOOK, false);
						checkForPushNotification(getIntent());
						checkForPushDeal(getIntent());
						checkForCheckinNotification(getIntent());
					}
				}).executeAsync();

			}
		} else if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false)) {
			// Reached when a username is already known or login is disabled; the checks run only
			// on a fresh start or when the saved flag is absent.
			checkForPushNotification(getIntent());
			checkForPushDeal(getIntent());
			checkForCheckinNotification(getIntent());
		}
		// The kiosk action is checked apart from the user branch above, but it is still gated by
		// the same saved-state flag.
		if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false))
			checkForKioskAction(getIntent());
		// Runs on every creation, including recreations, so the location dialog can appear again
		// after a rotation.
		checkLocationServices();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// always call the superclass first
		super.onSaveInstanceState(outState);

		// remember that we've shown alerts
		outState.putBoolean(EXTRA_SHOWN_ALERTS, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on each resume so that a primaryColor changed while away takes effect; it
		// runs even when the button is hidden.
		updateCloseButtonColor();
	};

	/**
	 * Tints the logout button with the primaryColor setting when it parses, otherwise with the
	 * logout_button resource color. For example, "#3366CC" is used as given, while an unparseable
	 * value keeps the resource color because the IllegalArgumentException is swallowed.
	 */
	protected void updateCloseButtonColor() {
		TextView btnLogout = (TextView) findViewById(android.R.id.closeButton);
		int nColor = getResources().getColor(R.color.logout_button);
		String strPrimaryColor = Drarivio.getSettings().getString("primaryColor", null);
		if (strPrimaryColor != null) {
			try {
				nColor = Color.parseColor(strPrimaryColor);
			} catch (IllegalArgumentException ex) {
			}
		}
		btnLogout.setBackgroundColor(nColor);

	}

	/**
	 * Rebuilds the drawer from scratch: it clears the container, reloads mListItems from
	 * getNavItems and inflates one row per item, with a splitter only between rows, so four items
	 * give four rows and three splitters.
	 */
	public void refreshNavList() {
		LinearLayout navDrawer = (LinearLayout) findViewById(R.id.navigation_drawer);
		navDrawer.removeAllViews();
		mListItems = getNavItems();
		Iterator<NavItem> iterator = mListItems.iterator();
		LayoutInflater inflater = getLayoutInflater();
		while (iterator.hasNext()) {
			// Declared final so the click listener below captures this row's own title.
			final NavItem item = iterator.next();
			TextView view = (TextView) inflater.inflate(R.layout.navigation_drawer_item, null);
			view.setText(item.name);
			view.setCompoundDrawablesWithIntrinsicBounds(item.imageResource, 0, 0, 0);
			view.setCompoundDrawablePadding(10);
			navDrawer.addView(view);

			// Checked before the next item is fetched, so no splitter follows the last row.
			if (iterator.hasNext()) {
				// add separator
				navDrawer.addView(inflater.inflate(R.layout.navigation_drawer_splitter, null));
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNavItemSelected(item.name);
					// The drawer closes after the fragment swap has been requested, so the new
					// content is already in place as it slides shut.
					mDrawerLayout.closeDrawer(mDrawerView);
				}
			});
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		checkForPushNotification(intent);
		checkForCheckinNotification(intent);
	}

	/**
	 * Acts when either the title or the body extra is present, so one of them may be null. When a
	 * message id is attached, the message is first reported as OPENED, then the inbox adapter
	 * presents it.
	 */
	private void checkForPushNotification(Intent intent) {
		if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE") || intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY")) {
			String strTitle = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE");
			String strBody = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY");
			// The default of 0 is never used, because the extra's presence is checked first.
			if (intent.hasExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID"))
				DeviceService.receivedMessage(intent.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 0), DeviceService.MessageStatus.OPENED, null);
			InboxMessageAdapter.handleNotificationMessage(strTitle, strBody, this);
		}
	}

	private void checkForPushDeal(Intent intent) {
		if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID") == false)
			return;
		// As with the message id, the 0 default cannot occur here because of the presence check
		// above.
		long dealId = intent.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0);
		InboxMessageAdapter.handleDeal(dealId, this);
	}

	/**
	 * Forwards a check-in location to the location details screen chosen by the application,
	 * copying the check-in flag (false when absent).
	 */
	private void checkForCheckinNotification(Intent intent) {
		if (intent.hasExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION")) {
			Location location = intent.getParcelableExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION");
			Intent intentDetails = new Intent(this, ((DrarivioApplication) getApplicationContext()).getLocationDetailsClass());
			intentDetails.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
			intentDetails.putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", intent.getBooleanExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", false));
			startActivity(intentDetails);
		}
	}

	/**
	 * Unlike the other checks this one tolerates a null intent. The extra is removed after
	 * dispatch, so later reads of the same intent object, such as getIntent(), no longer see it.
	 */
	private void checkForKioskAction(Intent intent) {
		if (intent != null && intent.hasExtra("EXTRA_KIOSK_ACTION")) {
			OpenAction action = intent.getParcelableExtra("EXTRA_KIOSK_ACTION");
			((DrarivioApplication) getApplicationContext()).getKioskActionHandler().parseAction(action, null, this);
			intent.removeExtra("EXTRA_KIOSK_ACTION");
		}
	}

	/**
	 * A provider the device lacks counts as enabled, so only providers that exist and are switched
	 * off count. Both off shows "Location Services Disabled"; GPS on with network off shows
	 * "Location Mode Not Supported"; GPS off with network on shows nothing. Yes opens the system
	 * location settings and No just dismisses.
	 */
	protected void checkLocationServices() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean providerGPSEnabled = true;
		if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			providerGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean providerNetworkEnabled = true;
		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			providerNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!providerGPSEnabled && !providerNetworkEnabled) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Location Services Disabled");
			alertBuilder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the mode be set to to High Accuracy or Battery Saving mode. Do you wish to enable location services?");
			alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

				}
			});
			alertBuilder.setNegativeButton(android.R.string.no, null);
			alertBuilder.create().show();
		} else if (!providerNetworkEnabled) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Location Mode Not Supported");
			alertBuilder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the location mode be set to High Accuracy or Battery Saving.  Do you wish to change the location mode for this app?");
			alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

				}
			});
			alertBuilder.setNegativeButton(android.R.string.no, null);
			alertBuilder.create().show();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's icon in step with the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ShareActionProvider shareActionProvider = new ShareActionProvider(this);

		String subject = Drarivio.getSettings().getString("appStoreEmailSubject", "I would like to recommend  APP_NAME");
		subject = subject.replaceAll("APP_NAME", getResources().getString(R.string.app_name));
		String message = Drarivio.getSettings().getString("appStoreTextBody", "I would like to recommend  APP_NAME. Download it here  URL .");
		message = message.replaceAll("APP_NAME", getResources().getString(R.string.app_name));
		message = message.replace("URL", Drarivio.getSettings().getString("appStoreUrl", getResources().getString(R.string.market_search_url)));

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		shareActionProvider.setShareIntent(sendIntent);

		// Order 101 places the entry after lower-ordered items; show-as-action is set only on API
		// 14 and above.
		MenuItem item = menu.add(Menu.NONE, MENU_SHARE, 101, R.string.share).setIcon(android.R.drawable.ic_menu_share);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The listener only records a SHARE_APP metric for each chosen share target.
		shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

			@Override
			public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
				MetricsService.send(MetricsService.Type.SHARE_APP, null, MainActivity.this, null);
				return false;
			}
		});

		MenuItemCompat.setActionProvider(item, shareActionProvider);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home press to open or close the drawer; every other item goes to
		// the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fixed entries Deals and Locations come first, then one web entry for each of otherUrl1 to
	 * otherUrl5 that is set, labelled by its otherUrlNName or else by the URL itself, then About,
	 * Profile and Help. Titles must match the cases in onNavItemSelected, since the title routes
	 * the click.
	 */
	protected List<NavItem> getNavItems() {

		List<NavItem> items = new ArrayList<NavItem>();
		items.add(new NavItem("Deals", R.drawable.ic_deals));
		items.add(new NavItem("Locations", R.drawable.ic_points));
		String otherUrl1 = Drarivio.getSettings().getString("otherUrl1", null);
		if (otherUrl1 != null)
			items.add(new NavItem(Drarivio.getSettings().getString("otherUrl1Name", otherUrl1), R.drawable.ic_web));
		String otherUrl2 = Drarivio.getSettings().getString("otherUrl2", null);
		if (otherUrl2 != null)
			items.add(new NavItem(Drarivio.getSettings().getString("otherUrl2Name", otherUrl2), R.drawable.ic_web));
		String otherUrl3 = Drarivio.getSettings().getString("otherUrl3", null);
		if (otherUrl3 != null)
			items.add(new NavItem(Drarivio.getSettings().getString("otherUrl3Name", otherUrl3), R.drawable.ic_web));
		String otherUrl4 = Drarivio.getSettings().getString("otherUrl4", null);
		if (otherUrl4 != null)
			items.add(new NavItem(Drarivio.getSettings().getString("otherUrl4Name", otherUrl4), R.drawable.ic_web));
		String otherUrl5 = Drarivio.getSettings().getString("otherUrl5", null);
		if (otherUrl5 != null)
			items.add(new NavItem(Drarivio.getSettings().getString("otherUrl5Name", otherUrl5), R.drawable.ic_web));

		items.add(new NavItem("About", R.drawable.ic_about));
		items.add(new NavItem("Profile", R.drawable.ic_profile));
		items.add(new NavItem("Help", R.drawable.ic_help));
		return items;
	}

	/**
	 * Routes by title. Built-in names match first, so a custom URL titled "About" would open
	 * AboutFragment. Any other title is tried against otherUrl1 to otherUrl5 in order and the
	 * first match wins; an unmatched title does nothing.
	 */
	protected void onNavItemSelected(String navItemTitle) {
		switch (navItemTitle) {
			case "Deals" :
				setFragment(DealsFragment.class.getName(), null);
				break;
			case "Locations" :
				setFragment(LocationsFragment.class.getName(), new Bundle());
				break;
			case "About" :
				setFragment(AboutFragment.class.getName(), null);
				break;
			case "Profile" :
				setFragment(ProfileFragment.class.getName(), null);
				break;
			case "Help" :
				// When helpUrl is unset the bundle carries no EXTRA_WEB_URL, only the title and
				// the hide-ads flag.
				Bundle bundle = new Bundle();
				String url = Drarivio.getSettings().getString("helpUrl", null);
				if (url != null)
					bundle.putString("EXTRA_WEB_URL", url);
				bundle.putString("EXTRA_ACTIVITY_TITLE", "Help");
				bundle.putBoolean("EXTRA_HIDE_ADS", true);
				setFragment(WebViewFragment.class.getName(), bundle);
				break;
			default :
				if (checkUrlSelected(navItemTitle, "1"))
					return;
				if (checkUrlSelected(navItemTitle, "2"))
					return;
				if (checkUrlSelected(navItemTitle, "3"))
					return;
				if (checkUrlSelected(navItemTitle, "4"))
					return;
				if (checkUrlSelected(navItemTitle, "5"))
					return;
				break;

		}

	}

	/**
	 * Rebuilds the title the same way getNavItems does, from the name or else the URL, and
	 * compares it. When the URL setting is missing the title is null, equals returns false and the
	 * slot is skipped.
	 */
	boolean checkUrlSelected(String navItemTitle, String urlNumber) {
		String url = Drarivio.getSettings().getString("otherUrl" + urlNumber, null);
		String title = Drarivio.getSettings().getString("otherUrl" + urlNumber + "Name", url);
		if (navItemTitle.equals(title)) {
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_WEB_URL", url);
			bundle.putString("EXTRA_ACTIVITY_TITLE", title);
			setFragment(WebViewFragment.class.getName(), bundle);
			return true;
		}
		return false;
	}

	/**
	 * Instantiates the fragment by class name, with extra as its arguments, and swaps it into the
	 * android.R.id.custom container under a tag equal to the class name.
	 */
	protected void setFragment(String className, Bundle extra) {
		Fragment newFragment = Fragment.instantiate(this, className, extra);
		// Replace whatever is in the fragment container view with this
		// fragment, and add the transaction to the back stack
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.custom, newFragment, className);
		// Only add to the back stack if we are replacing an existing fragment
		if (getSupportFragmentManager().findFragmentById(android.R.id.custom) != null) {
			transaction.addToBackStack(null);
		}
		// Commit the transaction
		transaction.commit();
	}

	/**
	 * Opens a mail chooser filled in with the support address and subject from settings, and a
	 * body listing the app name, version, build id, user fields, device model and OS version. With
	 * no user object the name, phone and company lines are empty, while string concatenation
	 * prints "null" for a missing username.
	 */
	public static void sendSupportEmail(Context context) {
        String toEmail = Drarivio.getSettings().getString("supportEmailAddress", "support@company.example");
        String subject = Drarivio.getSettings().getString("supportEmailSubject", "Support");
        String message = "App Name: "+context.getString(R.string.app_name)+"\nBuild Version: "+context.getString(R.string.version_name)+"\nBuild ID: "+context.getString(R.string.build_id)+"\n";
        message = message + "Username: "+Drarivio.getUsername()+"\nFirst Name: " +  (Drarivio.getUser()==null ? "" : Drarivio.getUser().getFirstName())+"\nLast Name: " +  (Drarivio.getUser()==null ? "" : Drarivio.getUser().getLastName())+"\nPhone: " +  (Drarivio.getUser()==null ? "" : Drarivio.getUser().getPhone())+"\nCompany Name: " +  (Drarivio.getUser()==null ? "" : Drarivio.getUser().getCompanyName())+"\n";
        message = message + "Device Info:\nModel: "+Build.MANUFACTURER+" - "+Build.MODEL+"\nOS Name: Android\nOS Version: "+Build.VERSION.RELEASE+"\n\n";
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ toEmail });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        // Wrapping the intent in a chooser lets the user pick the sending app each time.
        context.startActivity(Intent.createChooser(intent, "Send Email"));
	}
	
	/**
	 * Immutable drawer entry: name is both the row label and the routing key, and imageResource is
	 * the drawable shown at the row's left.
	 */
	public static class NavItem {
		public final String name;
		public final int imageResource;

		public NavItem(String name, int imageResource) {
			super();
			this.name = name;
			this.imageResource = imageResource;
		}

	}
}
