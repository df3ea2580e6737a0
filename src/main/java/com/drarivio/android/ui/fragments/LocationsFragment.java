package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.adapters.LocationsAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.StatusCodeException;
import com.drarivio.sdk.services.exceptions.NoLocationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provide a Fragment that allows users to view a list of locations
 */
public class LocationsFragment extends DrarivioBaseFragment
    implements DrarivioArrayAdapter.AdapterClickListener<Location> {

    /** Use the EXTRA_LOCATION_TYPE argument to find locations of the given type */
    public static final String EXTRA_LOCATION_TYPE = "EXTRA_LOCATION_TYPE";
    /** If an Activity Result is registered, the returned intent contains the location
     * that has been selected. */
    public static final String EXTRA_SELECTED_LOCATION = "EXTRA_SELECTED_LOCATION";
    /** The fragment will set the intent data to contain the list of Locations */
    public static final String EXTRA_LOCATION_LIST = "EXTRA_LOCATION_List";

    private static final int MENU_SEARCH_BY_ZIP = Menu.FIRST;
    private static final int MENU_MAP = Menu.FIRST + 1;

    private ListView mListView;
    private View mEmptyView;
    private final ArrayList<Location> mLocations = new ArrayList<Location>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Locations");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use the Inflater to create the view here in order to use our own custom layout
        View view = inflater.inflate(R.layout.fragment_location_list, null);
        mEmptyView = view.findViewById(android.R.id.empty);
        mListView = (ListView)view.findViewById(android.R.id.list);
        mListView.setEmptyView(mEmptyView);

        mEmptyView.findViewById(R.id.location_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        // Using location based-services, populate the list
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading locations...", true);
        findLocations(getActivity(), new CallbackHandlerFailureChecker(progressDialog, mListView, mEmptyView, getActivity()));

        return view;
    }

    @Override
    public void onItemClick(View view, Location location) {
        if (getActivity().getCallingActivity() != null)
        {
            // We have been started for a result, respond with the location
            Intent data = new Intent();
            data.putExtra(EXTRA_SELECTED_LOCATION, location);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        else
        {
            // There is no calling activity, navigate to the location details
            Intent i = new Intent(getActivity(), ((DrarivioApplication) getActivity().getApplication()).getLocationDetailsClass());
            i.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
            startActivity(i);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_SEARCH_BY_ZIP, Menu.NONE, "Search by Zip");
        MenuItem item = menu.add(Menu.NONE, MENU_MAP, 101, "Map").setIcon(R.drawable.ic_map_white_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEARCH_BY_ZIP) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            alert.setMessage("Search by Zip");
            alert.setTitle("Enter Zipcode:");
            alert.setView(input);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Find locations, but don't use location-based services
                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading locations...", true);
                    findLocations(input.getText().toString(), new CallbackHandlerFailureChecker(progressDialog, mListView, mEmptyView, getActivity()));
                }
            });
            alert.show();
            return true;
        } else if (item.getItemId() == MENU_MAP) {
            Intent intent = new Intent(getActivity(), DrarivioFragmentActivity.class);
            intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", MapFragment.class.getName());
            intent.putExtra("EXTRA_ACTIVITY_TITLE", "Locations");
            intent.putParcelableArrayListExtra(EXTRA_LOCATION_LIST, mLocations);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Provide a method for subclass to provide their own adapters.
     *
     * @param context the Context to be used for the adapter
     * @param locations the list of locations that will be provided to the adapter
     * @return a LocationsAdapter that will be provided to the ListView
     */
    protected LocationsAdapter getAdapter(Context context, List<Location> locations) {
        return new LocationsAdapter(context, locations);
    }

    /**
     * Find locations based on location-based services.
     *
     * @param context The Context that will be used to initialize any location services
     * @param callback The callback that will be invoked with the list of locations when they become available
     */
    protected void findLocations(Context context, Callback<List<Location>> callback) {
        ((TextView)mEmptyView.findViewById(R.id.empty_title)).setText(R.string.no_locations_found_title);
        ((TextView)mEmptyView.findViewById(R.id.empty_text)).setText(R.string.no_locations_found_body);
        mEmptyView.findViewById(R.id.location_settings_button).setVisibility(View.GONE);

        HashMap<LocationsService.Parameter, String> params = new HashMap<LocationsService.Parameter, String>();
        String locationType = getArguments().getString(EXTRA_LOCATION_TYPE);
        if(locationType != null && locationType.length() > 0)
            params.put(LocationsService.Parameter.TYPE, locationType);

        LocationsService.findLocations(context, true, params, callback);
    }

    /**
     * Find locations based on a zipcode.
     *
     * @param zipCode The zipcode to search around
     * @param callback The callback that will be invoked with the list of locations when they become available
     */
    protected void findLocations(String zipCode, Callback<List<Location>> callback) {
        ((TextView)mEmptyView.findViewById(R.id.empty_title)).setText(R.string.no_locations_found_title);
        ((TextView)mEmptyView.findViewById(R.id.empty_text)).setText(R.string.no_locations_found_by_zip_body);
        mEmptyView.findViewById(R.id.location_settings_button).setVisibility(View.GONE);
        HashMap<LocationsService.Parameter, String> params = new HashMap<LocationsService.Parameter, String>();
        params.put(LocationsService.Parameter.ZIPCODE, zipCode);
        String locationType = getArguments().getString(EXTRA_LOCATION_TYPE);
        if(locationType != null && locationType.length() > 0)
            params.put(LocationsService.Parameter.TYPE, locationType);
        LocationsService.findLocations(params, callback);
    }

    private class CallbackHandlerFailureChecker implements Callback<List<Location>> {

        private final ProgressDialog mProgressDialog;
        private final ListView mListView;
        private final Context mContext;
        private final View mEmptyView;

        public CallbackHandlerFailureChecker(ProgressDialog progressDialog, ListView listView, View emptyView, Context context) {
            mProgressDialog = progressDialog;
            mListView = listView;
            mEmptyView = emptyView;
            mContext = context;
        }

        @Override
        public void onSuccess(List<Location> locations) {
            mProgressDialog.dismiss();
            if (isAdded()) {
                mLocations.clear();
                mLocations.addAll(locations);
                LocationsAdapter adapter = getAdapter(getActivity(), locations);
                adapter.setClickListener(LocationsFragment.this);
                mListView.setAdapter(adapter);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            if (isAdded()) {
                if (e instanceof NoLocationException) {
                    ((TextView) mEmptyView.findViewById(R.id.empty_title)).setText("Location Services Off");
                    ((TextView) mEmptyView.findViewById(R.id.empty_text)).setText("Turn on Location Services to allow " + mContext.getString(R.string.app_name) + " to determine your current location");
                    mEmptyView.findViewById(R.id.location_settings_button).setVisibility(View.VISIBLE);
                } else if (e instanceof StatusCodeException) {
                    StatusCodeException statusCodeException = (StatusCodeException)e;
                    if (statusCodeException.getStatus() != null) {
                        if (statusCodeException.getStatus().getStatusType() == Status.StatusType.NO_LOCATION_FOUND) {
                            onSuccess(new ArrayList<Location>());
                        }
                    }
                }

                CallbackFailureChecker.checkCommonFailures(mContext, e);
            }
            mProgressDialog.dismiss();
        }
    }
}
