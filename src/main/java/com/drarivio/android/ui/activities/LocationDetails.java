/*
 * Shows one Location, passed in the launching intent, as a scrolling details screen. onCreate
 * reads the location and fills a vertical list with contact, phone, email, address, hours, social
 * and link rows, each built by the static inflater helpers and wired to an intent that dials,
 * texts, mails, maps or browses. onResume calls updatePoints, which redraws the points badge and
 * reloads deals, plus rewards and affinities when the location's flag attributes ask for them,
 * filling each section from a service callback. Check-ins run through a CheckinManager whose
 * listener callbacks and the progress dialog's cancel hook share the mCheckinManager and
 * mCheckinDialog fields. A finished check-in or QR scan reloads the location from the server and
 * redraws the points.
 */
package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.android.ui.adapters.RewardsAdapter;
import com.drarivio.android.ui.location.CheckinManager;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.utils.PhoneNumberFormatter;
import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.AffinitiesService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Acts as the CheckinManager's listener and as the cancel listener of its own check-in progress
 * dialog, so a check-in's results and its cancellation both come back to this activity.
 */
public class LocationDetails extends DrarivioBaseActivity
        implements CheckinManager.CheckinListener, DialogInterface.OnCancelListener {

    //
    // Extra name constants
    //

    public static final String EXTRA_LOCATION = "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION";

    //
    // Instance variables
    //

    protected Location mLocation;
    /**
     * Created only when a check-in starts, either from onCreate for a check-in intent or from the
     * affinity check-in row. It stays null otherwise, which onCancel guards against.
     */
    private CheckinManager mCheckinManager;
    /**
     * Blocking dialog shown while a check-in runs. Both check-in listener callbacks dismiss it, so
     * each check-in path shows it before it builds the CheckinManager that will call back.
     */
    private ProgressDialog mCheckinDialog;

    //
    // Static methods for displaying components
    //

    private static View newHeader(int text, LayoutInflater inflater) {

        // Inflated with no parent, so the layout root's own layout params are not applied; the
        // caller attaches the view to its list with addView.
        View v = inflater.inflate(R.layout.location_details_header, null);
        TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setText(text);

        return v;
    }

    /**
     * Trims the text. This overload is used for the multi-line "Earn Points" header, whose built
     * text ends in a newline that the trim removes.
     */
    private static View newHeader(String text, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.location_details_header, null);
        TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setText(text.trim());

        return v;
    }

    /**
     * Builds a two-text row: a title from a string resource and a free-text description. A null
     * listener leaves the row without a click handler, as the contact row does.
     */
    private static View newItem(
            int title,
            String description,
            LayoutInflater inflater,
            View.OnClickListener onClick) {

        View v = inflater.inflate(R.layout.location_details_item, null);
        TextView titleText = (TextView) v.findViewById(android.R.id.title);
        titleText.setText(title);

        TextView descriptionText = (TextView) v.findViewById(android.R.id.text1);
        descriptionText.setText(description);

        if (onClick != null) {
            v.setOnClickListener(onClick);
        }

        return v;
    }

    /**
     * Wired the same way as newItem but inflates the vertical item layout. Only the hours row uses
     * it.
     */
    private static View newVerticalItem(
            int title,
            String description,
            LayoutInflater inflater,
            View.OnClickListener onClick) {

        View v = inflater.inflate(R.layout.location_details_item_vertical, null);
        TextView titleText = (TextView) v.findViewById(android.R.id.title);
        titleText.setText(title);

        TextView descriptionText = (TextView) v.findViewById(android.R.id.text1);
        descriptionText.setText(description);

        if (onClick != null) {
            v.setOnClickListener(onClick);
        }

        return v;
    }

    /**
     * Builds a title-only row. It is used for the website, social links and the scan and check-in
     * actions.
     */
    private static View newSingleItem(int title, LayoutInflater inflater, View.OnClickListener onClick) {

        View v = inflater.inflate(R.layout.location_details_single_item, null);
        TextView titleText = (TextView) v.findViewById(android.R.id.title);
        titleText.setText(title);

        if (onClick != null) {
            v.setOnClickListener(onClick);
        }

        return v;
    }

    /**
     * Trims the title. This overload takes the custom link labels, which come straight from
     * location attributes.
     */
    private static View newSingleItem(String title, LayoutInflater inflater, View.OnClickListener onClick) {

        View v = inflater.inflate(R.layout.location_details_single_item, null);
        TextView titleText = (TextView) v.findViewById(android.R.id.title);
        titleText.setText(title.trim());

        if (onClick != null) {
            v.setOnClickListener(onClick);
        }

        return v;
    }

    /**
     * Callers add one of these after most rows. fillList adds them only between adapter items.
     */
    private static View newSeparator(LayoutInflater inflater) {
        return inflater.inflate(R.layout.location_details_item_splitter, null);
    }

    //
    // Class overrides
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called ahead of super.onCreate, so the page name is already set while the base
        // activity's onCreate runs.
        setPageName(getString(R.string.metric_location_details));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_details);

        // Without the parcelable location there is nothing to show. The activity finishes and
        // returns before any of the code below dereferences mLocation.
        mLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
        if (mLocation == null) {
            finish();
            return;
        } else {
            // The view metric carries the location id as a decimal string, for example 42 becomes
            // "42".
            MetricsService.send(MetricsService.Type.VIEW_LOCATION, Long.toString(mLocation.getId()), this, null);
        }

        // Setup the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just given the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Details");


        ImageView icon = (ImageView) findViewById(android.R.id.icon);
        // A thumbnailUrl attribute wins. Otherwise BANNER is split on semicolons and its second
        // entry is used, so "a;b;c" loads "b". A banner with a single entry leaves the icon unset.
        if (mLocation.hasAttribute("thumbnailUrl")) {
            ImageLoader.getInstance().displayImage(mLocation.getAttribute("thumbnailUrl"), icon);
        } else if (mLocation.hasAttribute("BANNER")) {
            String[] urls = mLocation.getAttribute("BANNER").split(";");
            if (urls.length >= 2) {
                String url = urls[1];
                ImageLoader.getInstance().displayImage(url, icon);
            }
        }

        ((TextView) findViewById(android.R.id.title)).setText(mLocation.getName());
        ((TextView) findViewById(R.id.description)).setText(mLocation.getDescription());

        // Rows are appended in the fixed order of the blocks below. Each block adds nothing when
        // its data is absent.
        LinearLayout list = (LinearLayout) findViewById(android.R.id.list);
        LayoutInflater inflater = getLayoutInflater();

        // has treats null and an empty string alike, so an empty contact name adds no row and no
        // separator.
        if (has(mLocation.getContactName())) {
            list.addView(newItem(R.string.location_details_contact, mLocation.getContactName(), inflater, null));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getPhone())) {

            String phoneNumber = mLocation.getPhone();
            String phoneRFC3966;
            // On API 23 and above the platform converts the number to an RFC 3966 tel URI with US
            // as the default region. Older versions parse and format with libphonenumber, and a
            // parse failure leaves the result null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                phoneRFC3966 = PhoneNumberUtils.formatNumberToRFC3966(phoneNumber, "US");
            } else {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "US");
                    phoneRFC3966 = phoneUtil.format(
                            numberProto, PhoneNumberUtil.PhoneNumberFormat.RFC3966);
                } catch (NumberParseException e) {
                    phoneRFC3966 = null;
                }
            }
            final String phoneNumberDisplay = PhoneNumberFormatter.format(phoneNumber, this);
            // When no RFC 3966 form exists, the tel URI is built from the display string instead.
            final Uri phoneUri = Uri.parse((phoneRFC3966 == null) ? "tel:" + phoneNumberDisplay : phoneRFC3966);

            // Texting is offered when either the global setting or this location's attribute is
            // on. parseBoolean returns false for null and for anything but "true" in any case.
            final boolean textToLandline = Drarivio.getSettings().getBoolean("textToLandlineEnabled", false)
                    || Boolean.parseBoolean(mLocation.getAttribute("textToLandlineEnabled"));
            list.addView(newItem(
                    textToLandline ? R.string.location_details_call_or_text : R.string.location_details_phone,
                    phoneNumberDisplay,
                    inflater,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            final Intent callIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                            if (!textToLandline) {
                                startActivity(callIntent);
                                return;
                            }

                            // Only the scheme is swapped, keeping the rest of the URI, so
                            // "tel:+1-212-555-0100" becomes "sms:+1-212-555-0100".
                            final Uri textUri = phoneUri.buildUpon().scheme("sms").build();
                            final String[] options = new String[]{
                                    getString(R.string.location_details_call),
                                    getString(R.string.location_details_text)
                            };
                            // Parallel to options: the index the dialog reports picks the intent
                            // at the same position, 0 to call and 1 to text. Keep both arrays in
                            // the same order when editing.
                            final Intent[] actions = new Intent[]{
                                    callIntent,
                                    new Intent(Intent.ACTION_SENDTO, textUri)
                            };

                            new AlertDialog.Builder(view.getContext())
                                    .setTitle(phoneNumberDisplay)
                                    .setItems(
                                            options,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivity(actions[which]);
                                                }
                                            }
                                    )
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getEmail())) {
            list.addView(newItem(
                    R.string.location_details_email,
                    mLocation.getEmail(),
                    inflater,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The raw email goes into a mailto URI. The chooser lets the user pick
                            // a mail app on every tap.
                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mLocation.getEmail()));
                            startActivity(Intent.createChooser(i, "Send email..."));
                        }
                    }));
            list.addView(newSeparator(inflater));
        }

        // The address row appears when any of the four parts is present. Missing parts become
        // empty strings through text. For example, "1 Main St", "Springfield", "IL" and "62701"
        // give "1 Main St\nSpringfield, IL 62701".
        if (has(mLocation.getAddress1())
                || has(mLocation.getCity())
                || has(mLocation.getStateOrProvince())
                || has(mLocation.getPostalCode())) {
            final String address = text(mLocation.getAddress1()) + "\n" + text(mLocation.getCity()) + ", " + text(mLocation.getStateOrProvince()) + " " + text(mLocation.getPostalCode());
            list.addView(newItem(R.string.location_details_directions, address, inflater, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // geo:0,0 with a q parameter asks a maps app to search for the address text
                    // instead of showing fixed coordinates.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));
                    startActivity(intent);
                }
            }));
            list.addView(newSeparator(inflater));
        }

        // Hours use the vertical layout and, unlike the rows above, no separator follows.
        if (has(mLocation.getAttribute("hoursOfOperation"))) {
            list.addView(newVerticalItem(R.string.location_details_hours, mLocation.getAttribute("hoursOfOperation"), inflater, null));
        }

        // The social heading is added only when at least one of the six URLs exists, so no empty
        // heading is shown.
        if (has(mLocation.getAttribute("facebookUrl")) ||
                has(mLocation.getAttribute("linkedInUrl")) ||
                has(mLocation.getAttribute("twitterUrl")) ||
                has(mLocation.getAttribute("youtubeUrl")) ||
                has(mLocation.getAttribute("pinterestUrl")) ||
                has(mLocation.getAttribute("instagramUrl"))) {
            list.addView(newHeader(R.string.location_details_social, inflater));
        }

        // Each social row hands its URL to a WebClickListener, which checks for a scheme when
        // tapped. The rows appear in the order Facebook, LinkedIn, Twitter, Pinterest, Instagram,
        // YouTube.
        if (has(mLocation.getAttribute("facebookUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_facebook,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("facebookUrl"), this)));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getAttribute("linkedInUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_linkedln,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("linkedInUrl"), this)));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getAttribute("twitterUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_twitter,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("twitterUrl"), this)));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getAttribute("pinterestUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_pinterest,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("pinterestUrl"), this)));
            list.addView(newSeparator(inflater));
        }

        if (has(mLocation.getAttribute("instagramUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_instagram,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("instagramUrl"), this)));
            list.addView(newSeparator(inflater));
        }

        // YouTube is the last social row and gets no separator after it.
        if (has(mLocation.getAttribute("youtubeUrl"))) {
            list.addView(newSingleItem(
                    R.string.location_details_youtube,
                    inflater,
                    new WebClickListener(mLocation.getAttribute("youtubeUrl"), this)));
        }

        // As with the social heading, the links heading appears only if at least one of the three
        // link sources is present.
        if (has(mLocation.getUrl()) || has(mLocation.getAttribute("linkUrl1")) || has(mLocation.getAttribute("linkUrl2"))) {
            list.addView(newHeader(R.string.location_details_links, inflater));
        }

        if (has(mLocation.getUrl())) {
            list.addView(newSingleItem(R.string.location_details_website, inflater, new WebClickListener(mLocation.getUrl(), this)));
            list.addView(newSeparator(inflater));
        }

        // The label is linkText1 whenever that attribute exists, even if it is empty. Otherwise
        // the row shows the URL itself.
        if (has(mLocation.getAttribute("linkUrl1"))) {
            list.addView(newSingleItem(
                    mLocation.hasAttribute("linkText1") ? mLocation.getAttribute("linkText1") : mLocation.getAttribute("linkUrl1"),
                    inflater,
                    new WebClickListener(mLocation.getAttribute("linkUrl1"), this)
            ));
            list.addView(newSeparator(inflater));
        }

        // Same label rule as the first link, using linkText2 and linkUrl2.
        if (has(mLocation.getAttribute("linkUrl2"))) {
            list.addView(newSingleItem(
                    mLocation.hasAttribute("linkText2") ? mLocation.getAttribute("linkText2") : mLocation.getAttribute("linkUrl2"),
                    inflater,
                    new WebClickListener(mLocation.getAttribute("linkUrl2"), this)
            ));
            list.addView(newSeparator(inflater));
        }

        // Opened for a check-in: check in here unless it already happens automatically in the background
        if (getIntent().getBooleanExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", false)) {
            // Manual check-in is skipped only when both the global background setting and the
            // location's backgroundAutoCheckin attribute are true; if either is false it runs
            // here.
            if (!Drarivio.getSettings().getBoolean("backgroundCheckinEnabled", false)
                    || !Boolean.parseBoolean(mLocation.getAttribute("backgroundAutoCheckin"))) {
                // The dialog is indeterminate and cancelable, with this activity as its cancel
                // listener, so backing out reaches onCancel. It is shown before the manager is
                // created because the manager's callbacks dismiss it.
                mCheckinDialog = ProgressDialog.show(this, "Please Wait...", "Checking In...", true, true, this);
                mCheckinManager = new CheckinManager(mLocation, this, this);
            }
        }

        // Events load once here. Deals, rewards and affinities reload on every onResume. The flag
        // is compared ignoring case, so "TRUE" also counts.
        if (mLocation.hasAttribute("hasEvent") &&
                mLocation.getAttribute("hasEvent").equalsIgnoreCase("true")) {
            getEvents();
        }
    }

    /**
     * Runs after onCreate and each time the screen returns to the foreground, for example back
     * from the dialer or scanner, so the points and lists are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatePoints();
    }

    /**
     * Reads everything from mLocation. Code that replaces mLocation with a fresh server copy calls
     * this to redraw the points and reload the lists.
     */
    private void updatePoints() {
        // Update the points UI display
        View pointsSection = findViewById(R.id.points_section);
        if (mLocation.hasAttribute("points")) {
            pointsSection.setVisibility(View.VISIBLE);
            ((TextView) pointsSection.findViewById(android.R.id.text1)).setText(mLocation.getAttribute("points"));
            // Only the exact string "1" gets the singular label; "0", "5" or "1.0" get the plural
            // resource.
            if ("1".equals(mLocation.getAttribute("points"))) {
                ((TextView) pointsSection.findViewById(android.R.id.text2)).setText("Point");
            } else {
                ((TextView) pointsSection.findViewById(android.R.id.text2)).setText(R.string.points);
            }
        } else {
            // GONE also removes the section's space from the layout.
            pointsSection.setVisibility(View.GONE);
        }

        // Deals load unconditionally, while rewards and affinities depend on their flag attributes
        // below.
        getDeals();

        if (mLocation.hasAttribute("hasReward") &&
                mLocation.getAttribute("hasReward").equalsIgnoreCase("true")) {
            getRewards();
        }

        if (mLocation.hasAttribute("hasAffinity") &&
                mLocation.getAttribute("hasAffinity").equalsIgnoreCase("true")) {
            getAffinity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is added only when the setting is on; otherwise the menu is left as the
        // base class builds it.
        if (Drarivio.getSettings().getBoolean("shareLocationEnabled", false)) {

            ShareActionProvider shareActionProvider = new ShareActionProvider(this);
            // The share intent is built once, from mLocation as it is when the menu is created.
            shareActionProvider.setShareIntent(getShareIntent());
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    // Records a share metric for this location's id when the user picks a share
                    // target.
                    MetricsService.send(MetricsService.Type.SHARE_LOCATION, Long.toString(mLocation.getId()), LocationDetails.this, null);
                    return false;
                }
            });

            // Group, item id and order are all 0.
            MenuItem item = menu.add(0, 0, 0, "Share");
            // setShowAsActionFlags exists from API 14, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            MenuItemCompat.setActionProvider(item, shareActionProvider);

        }

        return super.onCreateOptionsMenu(menu);
    }

    private Intent getShareIntent() {

        // Both templates default to empty strings, which produce an empty subject and body.
        final String subject = replaceShareString(Drarivio.getSettings().getString("shareLocationEmailSubject", ""));
        final String body = replaceShareString(Drarivio.getSettings().getString("shareLocationEmailBody", ""));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
    }

    /**
     * Fills share-text placeholders. LOCATION_URL is replaced before URL because "URL" is part of
     * "LOCATION_URL"; reversed, the store link would land inside it. For example, "See
     * LOCATION_NAME: LOCATION_URL, get APP_NAME at URL" gets the name, the location link, the app
     * name and the store link.
     */
    private String replaceShareString(String text) {

        text = text.replace("LOCATION_NAME", mLocation.getName());

        // The shareUrl attribute is preferred over the location's own URL. With neither present
        // the placeholder becomes empty.
        String url = mLocation.getAttribute("shareUrl");
        if (url == null) {
            url = mLocation.getUrl();
        }
        if (url != null) {
            text = text.replace("LOCATION_URL", url);
        } else {
            text = text.replace("LOCATION_URL", "");
        }
        text = text.replace("URL", Drarivio.getSettings().getString("appStoreUrl", ""));

        text = text.replace("APP_NAME", getString(R.string.app_name));

        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // parseActivityResult returns null for request codes that did not come from the scanner.
        // Null contents means the scan was cancelled, so neither case goes on.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {

            // The helper's result is parsed as a URI and its qrid query parameter extracted, so a
            // code ending "?qrid=42" yields "42" and a code without one yields null.
            final String code = BarcodeScanHelper.getResult(scanResult, this);
            final String qrid = Uri.parse(code).getQueryParameter("qrid");

            // Non-cancelable, so the user waits until the scan is settled.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Earning points...", true);

            // After a successful scan the location is fetched again to pick up the new points
            // attribute. mLocation is replaced and redrawn before the success alert is shown.
            AffinitiesService.scanCode(qrid, new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    LocationsService.getLocation(
                            mLocation.getId(),
                            new Callback<Location>() {
                                @Override
                                public void onSuccess(Location response) {
                                    mLocation = response;
                                    updatePoints();
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(LocationDetails.this)
                                            .setTitle("Success")
                                            .setMessage("Points earned!")
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(LocationDetails.this)
                                            .setTitle("Error")
                                            .setMessage(error.getMessage())
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // If the reload fails, the screen closes once the
                                                    // error alert is dismissed.
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            });
                }

                @Override
                public void onFailure(Throwable error) {
                    progressDialog.dismiss();
                    // checkCommonFailures returns true when it has handled the error itself. Only
                    // otherwise is the specific alert shown.
                    if (!CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error)) {
                        new AlertDialog.Builder(LocationDetails.this)
                                .setTitle("Problem earning points")
                                .setMessage(error.getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        }
    }

    //
    // Private method implementations
    //

    private void getDeals() {

        // The section is cleared before the request so repeated onResume calls do not stack
        // duplicate rows. Results are added only in the callback.
        final LinearLayout list = (LinearLayout) findViewById(R.id.deals);
        list.removeAllViews();

        DealsService.getDealsAtLocation(
                mLocation,
                new Callback<List<Deal>>() {
                    @Override
                    public void onSuccess(List<Deal> response) {
                        if (response.size() > 0) {
                            // Sorts the response list in place by Deal's natural ordering.
                            Collections.sort(response);
                            LayoutInflater inflater = getLayoutInflater();
                            list.addView(newHeader(R.string.location_details_deals, inflater));
                            fillList(
                                    list,
                                    new DealsAdapter(LocationDetails.this, R.layout.adapter_deal, response),
                                    inflater);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // On failure the section stays empty; the checker's result is ignored.
                        CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                    }
                }
        );
    }

    private void getRewards() {

        // Cleared before reloading, for the same reason as the deals section.
        final LinearLayout list = (LinearLayout) findViewById(R.id.rewards);
        list.removeAllViews();

        RewardsService.getRewardsAtLocation(
                mLocation,
                new Callback<List<Reward>>() {
                    @Override
                    public void onSuccess(List<Reward> response) {
                        if (response.size() > 0) {
                            // Sorts the response list in place by Reward's natural ordering.
                            Collections.sort(response);
                            LayoutInflater inflater = getLayoutInflater();
                            list.addView(newHeader(R.string.location_details_rewards, inflater));
                            fillList(
                                    list,
                                    new RewardsAdapter(LocationDetails.this, response, false, null),
                                    inflater);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                    }
                }
        );
    }

    /**
     * Builds one header line per SCAN or CHECKIN affinity and ignores other action names. For
     * example, SCAN worth 5 and CHECKIN worth 1 give "Earn Points\nScan a QR code here to earn 5
     * points\nCheck-In here to earn 1 point\n", and newHeader trims the last newline.
     */
    private void getAffinity() {

        final LinearLayout list = (LinearLayout) findViewById(R.id.affinity);
        list.removeAllViews();

        AffinitiesService.getAffinitiesAtLocation(
                mLocation,
                new Callback<List<Affinity>>() {
                    @Override
                    public void onSuccess(List<Affinity> response) {
                        if (response.size() > 0) {
                            final LayoutInflater inflater = getLayoutInflater();
                            String scanPointsString = "";
                            String checkInPointsString = "";
                            for (Affinity affinity : response) {
                                if ("SCAN".equalsIgnoreCase(affinity.getAffinityActionName())) {
                                    scanPointsString += "Scan a QR code here to earn " + affinity.getPoints() + " point";
                                    // Pluralised unless exactly 1, so 0 points reads "0 points".
                                    if (affinity.getPoints() != 1) {
                                        scanPointsString += "s";
                                    }
                                    scanPointsString += "\n";
                                } else if ("CHECKIN".equalsIgnoreCase(affinity.getAffinityActionName())) {
                                    checkInPointsString += "Check-In here to earn " + affinity.getPoints() + " point";
                                    if (affinity.getPoints() != 1) {
                                        checkInPointsString += "s";
                                    }
                                    checkInPointsString += "\n";
                                }
                            }

                            // Added for any non-empty response, so affinities with only other
                            // action names still show a bare "Earn Points" heading.
                            list.addView(newHeader("Earn Points\n" + scanPointsString + checkInPointsString, inflater));

                            // The scan row appears only when at least one SCAN affinity exists.
                            if (!scanPointsString.isEmpty()) {
                                list.addView(newSingleItem(R.string.location_details_scan, inflater, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Launches the scanner with the app's own capture
                                        // activity. Its result comes back through
                                        // onActivityResult.
                                        final IntentIntegrator integrator = new IntentIntegrator(LocationDetails.this);
                                        integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
                                        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
                                    }
                                }));
                                list.addView(newSeparator(inflater));
                            }

                            if (!checkInPointsString.isEmpty()) {
                                list.addView(newSingleItem(R.string.location_details_checkin, inflater, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same order as in onCreate: the dialog first, then the
                                        // manager whose callbacks dismiss it.
                                        mCheckinDialog = ProgressDialog.show(LocationDetails.this, "Please Wait...", "Checking In...", true, true, LocationDetails.this);
                                        mCheckinManager = new CheckinManager(mLocation, LocationDetails.this, LocationDetails.this);
                                    }
                                }));
                                list.addView(newSeparator(inflater));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                    }
                }
        );
    }

    private void getEvents() {

        // Unlike the other sections, the events container is null-checked, and nothing loads when
        // the layout has no such view.
        final LinearLayout list = (LinearLayout) findViewById(R.id.events);
        if (list == null) {
            return;
        }

        list.removeAllViews();

        EventsService.getEvents(
                mLocation,
                new Callback<List<Event>>() {
                    @Override
                    public void onSuccess(List<Event> response) {
                        if (response.size() > 0) {
                            final LayoutInflater inflater = getLayoutInflater();
                            list.addView(newHeader(R.string.location_details_events, inflater));
                            fillList(
                                    list,
                                    new EventsAdapter(LocationDetails.this, R.layout.adapter_event, response),
                                    inflater);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                    }
                }
        );
    }

    /**
     * Called by CheckinManager. A true result records the check-in with the server, then reloads
     * the location and redraws the points. A false result reports that the user is not near. Every
     * path dismisses mCheckinDialog.
     */
    @Override
    public void onCheckIn(boolean checkedInWasSuccessful) {
        if (checkedInWasSuccessful) {
            LocationsService.checkin(mLocation, this, new Callback<Void>() {
                @Override
                public void onSuccess(Void v) {

                    LocationsService.getLocation(
                            mLocation.getId(),
                            new Callback<Location>() {
                                @Override
                                public void onSuccess(Location response) {
                                    mLocation = response;
                                    updatePoints();
                                    mCheckinDialog.dismiss();
                                    new AlertDialog.Builder(LocationDetails.this)
                                            .setTitle("Success")
                                            .setMessage("Points earned!")
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    // If the reload fails, the checker reports the error, then the
                                    // dialog is dismissed and the screen closes.
                                    CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error);
                                    mCheckinDialog.dismiss();
                                    finish();
                                }
                            });
                }

                @Override
                public void onFailure(Throwable error) {
                    // The dialog is dismissed first, then the specific alert is shown only if the
                    // checker did not handle the error.
                    mCheckinDialog.dismiss();
                    if (!CallbackFailureChecker.checkCommonFailures(LocationDetails.this, error)) {
                        new AlertDialog.Builder(LocationDetails.this)
                                .setTitle("Unable to check in")
                                .setMessage(error.getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        } else {
            mCheckinDialog.dismiss();
            new AlertDialog.Builder(LocationDetails.this)
                    .setTitle("Unable to check in")
                    .setMessage("You are not near this location")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onCheckInError(String message) {
        // Reached when the CheckinManager reports a problem of its own, with its message shown
        // as-is.
        mCheckinDialog.dismiss();
        new AlertDialog.Builder(LocationDetails.this)
                .setTitle("Problem checking in")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog can be cancelled before the CheckinManager has been created
        if (mCheckinManager != null) {
            // Stops the running check-in. The dialog is already closing because the user cancelled
            // it.
            mCheckinManager.cancel();
        }
    }

    //
    // Private static methods
    //

    private static void fillList(ViewGroup list, BaseAdapter adapter, LayoutInflater inflater) {
        // Adds every adapter view with separators only between them, so n items get n-1
        // separators. Three deals give item, separator, item, separator, item. The index is
        // advanced inside the separator test, and a null convertView makes the adapter build each
        // row fresh.
        for (int i = 0, len = adapter.getCount(); i < len; ) {
            list.addView(adapter.getView(i, null, list));
            if (++i < len) {
                list.addView(newSeparator(inflater));
            }
        }
    }

    /**
     * Null and the empty string both count as missing; a string of spaces counts as present.
     */
    private static boolean has(final String field) {
        return field != null && !field.isEmpty();
    }

    /**
     * Maps null to an empty string, so address concatenation never inserts the word "null".
     */
    private static String text(final String field) {
        return field == null ? "" : field;
    }

    // Inner class

    private static class WebClickListener implements View.OnClickListener {

        /**
         * Parsed once at construction, so every tap reuses the same URI.
         */
        private final Uri mUri;
        /**
         * The activity the listener was created with, used to start the browser intent.
         */
        private final Context mContext;

        public WebClickListener(String url, Context context) {
            mUri = Uri.parse(url);
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            // A URL without a scheme, such as a bare host name, parses with a null scheme. A
            // snackbar reports it instead of starting a view intent.
            if (mUri.getScheme() == null) {
                Snackbar.make(view, R.string.invalid_url, Snackbar.LENGTH_SHORT).show();
            } else {
                Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, mUri);
                mContext.startActivity(webBrowserIntent);
            }
        }
    }

}
