/*
 * Shows one event passed in the launching intent as a title, a description and a vertical list of
 * rows built by hand in a LinearLayout. onCreate adds the date range, then phone and email rows
 * when present, then shows a progress dialog and loads the event's locations asynchronously.
 * However that call ends, finishLoadingEvent appends the website link last, so the list order is
 * date, contacts, locations, links. Small static helpers inflate each row kind, and clickable rows
 * launch dialer, email, location-details or browser intents.
 */
package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.android.ui.adapters.LocationsAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.utils.PhoneNumberFormatter;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MetricsService;

import java.util.List;

public class EventDetails extends DrarivioBaseActivity {

    public static final String EXTRA_EVENT = "com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT";

    protected Event mEvent;

    /**
     * Row builders inflate with no parent, so the caller's addView supplies the layout parameters;
     * resId is a string resource used as the label.
     */
    private static View newHeader(int resId, LayoutInflater layoutInflater) {
        View header = layoutInflater.inflate(R.layout.event_details_header, null);
        TextView text = (TextView) header.findViewById(android.R.id.title);
        text.setText(resId);
        return header;
    }

    /**
     * Label-plus-value row; a null listener leaves the row without a click handler.
     */
    private static View newItem(int resId, String value, LayoutInflater layoutInflater, View.OnClickListener listener) {
        View item = layoutInflater.inflate(R.layout.event_details_item, null);
        TextView text1 = (TextView) item.findViewById(android.R.id.title);
        TextView text2 = (TextView) item.findViewById(android.R.id.text1);
        text1.setText(resId);
        text2.setText(value);
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        return item;
    }

    private static View newSingleItem(int resId, LayoutInflater layoutInflater, View.OnClickListener listener) {
        View item = layoutInflater.inflate(R.layout.event_details_single_item, null);
        TextView text = (TextView) item.findViewById(android.R.id.title);
        text.setText(resId);
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        return item;
    }

    /**
     * Fills the row with the same code the locations list uses; a tap opens whatever
     * location-details activity the application class reports, passing the location under that
     * activity's extra key.
     */
    private static View newLocationItem(final Location location, final Context context, LayoutInflater layoutInflater) {
        View item = layoutInflater.inflate(R.layout.adapter_location, null);
        LocationsAdapter.fillListItem(item, location, context);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> locationDetailsClass = ((DrarivioApplication) context.getApplicationContext()).getLocationDetailsClass();
                Intent i = new Intent(context, locationDetailsClass);
                i.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
                context.startActivity(i);
            }
        });
        return item;
    }

    private static View newSeparator(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.event_details_item_splitter, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Event Details");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mEvent = getIntent().getParcelableExtra(EXTRA_EVENT);
        // A missing event finishes the activity after the layout is already set, so no metric is
        // sent and no rows are built.
        if (mEvent == null) {
            finish();
            return;
        }

        MetricsService.send(MetricsService.Type.VIEW_EVENT, Long.toString(mEvent.getId()), this, null);

        TextView eventTitle = (TextView) findViewById(android.R.id.title);
        eventTitle.setText(mEvent.getName());

        TextView eventDescription = (TextView) findViewById(android.R.id.text1);
        eventDescription.setText(mEvent.getDescription());

        final LinearLayout list = (LinearLayout) findViewById(android.R.id.list);

        final LayoutInflater inflater = getLayoutInflater();

        // The date row is always added, showing start and end formatted by the events list helper
        // and joined by " - ".
        list.addView(newItem(R.string.event_details_date,
                EventsAdapter.buildEventTimeString(mEvent.getStartDate()) + " - " + EventsAdapter.buildEventTimeString(mEvent.getEndDate()),
                inflater, null));
        list.addView(newSeparator(inflater));

        if (has(mEvent.getPhone())) {
            // The displayed number is formatted, but the dial intent uses the raw stored value;
            // ACTION_DIAL opens the dialer without placing the call.
            String number = PhoneNumberFormatter.format(mEvent.getPhone(), this);
            list.addView(newItem(R.string.event_details_phone, number, inflater, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + mEvent.getPhone()));
                    startActivity(callIntent);
                }
            }));
            list.addView(newSeparator(inflater));
        }

        if (has(mEvent.getEmail())) {
            list.addView(newItem(R.string.event_details_email, mEvent.getEmail(), inflater, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SENDTO with a mailto URI limits handlers to email apps; the event name
                    // becomes the subject, and a chooser is always shown.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEvent.getEmail()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mEvent.getName());
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            }));
            list.addView(newSeparator(inflater));
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Loading event...", true);
        setProgressDialog(progressDialog); // dismissed when the activity is destroyed

        LocationsService.findLocationsForEvent(mEvent.getId(), new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> result) {
                // Once the dialog has been dismissed, as happens when the activity is destroyed,
                // late results are dropped without touching the views.
                if (!progressDialog.isShowing()) return;

                progressDialog.dismiss();
                // An empty result adds no location header; each location row is followed by a
                // separator.
                if (!result.isEmpty()) {
                    list.addView(newHeader(R.string.event_details_location, inflater));
                    for (Location location : result) {
                        list.addView(newLocationItem(location, EventDetails.this, inflater));
                        list.addView(newSeparator(inflater));
                    }
                }
                finishLoadingEvent(list, inflater);
            }

            @Override
            public void onFailure(Throwable caught) {
                if (!progressDialog.isShowing()) return;

                // On failure the locations are simply absent, but the website link is still
                // appended.
                CallbackFailureChecker.checkCommonFailures(EventDetails.this, caught);
                progressDialog.dismiss();
                finishLoadingEvent(list, inflater);
            }
        });
    }

    /**
     * Runs only after the locations call settles, which keeps the links section below the
     * locations.
     */
    private void finishLoadingEvent(LinearLayout list, LayoutInflater inflater) {
        if (has(mEvent.getUrl())) {
            list.addView(newHeader(R.string.event_details_links, inflater));
            list.addView(newSingleItem(R.string.event_details_website, inflater, new WebClickListener(mEvent.getUrl(), this)));
            list.addView(newSeparator(inflater));
        }
    }

    /**
     * Null and empty strings both count as absent.
     */
    private static boolean has(String str) {
        return str != null && !str.isEmpty();
    }

    private static class WebClickListener implements View.OnClickListener {

        private final Uri mUri;

        private final Context mContext;

        /**
         * The URL is parsed once here; onClick only checks its scheme.
         */
        public WebClickListener(String url, Context context) {
            mUri = Uri.parse(url);
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            // A URL with no scheme, such as a bare host name, is reported with a short snackbar
            // rather than sent as an ACTION_VIEW intent.
            if (mUri.getScheme() == null) {
                Snackbar.make(v, R.string.invalid_url, Snackbar.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, mUri);
                mContext.startActivity(i);
            }
        }
    };

}
