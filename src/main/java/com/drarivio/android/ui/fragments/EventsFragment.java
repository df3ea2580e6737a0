/*
 * Lists events of the type named by the EXTRA_EVENT_TYPE argument, requesting them from
 * EventsService each time the view is created rather than on resume. A modal progress dialog
 * covers the request. Results reach an EventsAdapter only if the fragment is still attached, and
 * errors go to the shared common-failure checker.
 */
package com.drarivio.android.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.EventsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide a Fragment that allows users to view a list of events
 */
public class EventsFragment extends DrarivioBaseFragment
{

    /** Use the EXTRA_EVENT_TYPE argument to provide a list of events for the given type */
    public static final String EXTRA_EVENT_TYPE = "EXTRA_EVENT_TYPE";
    public static final String EXTRA_SELECTED_EVENT = "EXTRA_SELECTED_EVENT";

    private ListView mListView;
    private final ArrayList<Location> mEvents = new ArrayList<Location>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Events");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use the Inflater to create the view here in order to use our own custom layout
        View view = inflater.inflate(R.layout.list_layout, null);
        mListView = (ListView) view.findViewById(android.R.id.list);

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading events...", true);
        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced here. A missing EXTRA_EVENT_TYPE key passes null as the type.
        EventsService.getEvents(getArguments().getString(EXTRA_EVENT_TYPE), new Callback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> result) {
                // Dismissing first closes the dialog even when the fragment has been detached and
                // no adapter is set.
                progressDialog.dismiss();
                if (isAdded()) {
                    EventsAdapter adapter = new EventsAdapter(getActivity(), result);
                    mListView.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The checker runs only while attached because getActivity() returns null
                // otherwise.
                if (isAdded()) {
                    CallbackFailureChecker.checkCommonFailures(getActivity(), e);
                }
                progressDialog.dismiss();
            }
        });

        return view;
    }
}
