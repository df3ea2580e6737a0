/*
 * Shows the user's inbox messages, wiring the list's empty placeholder when the view is created
 * and fetching messages from InboxMessagesService on every resume. A modal progress dialog covers
 * each request and is dismissed on success and on failure. An InboxMessageAdapter is built only
 * while the fragment is still attached, and errors go to the shared common-failure checker.
 */
package com.drarivio.android.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.InboxMessageAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.InboxMessagesService;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide a Fragment that allows users to view a list of inbox messages
 */
public class InboxFragment extends DrarivioBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Inbox");
        super.onCreate(savedInstanceState);
    }

    private final ArrayList<Location> mMessages = new ArrayList<Location>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the Inflater to create the view here in order to use our own custom layout
        View view = inflater.inflate(R.layout.fragment_inbox_message_list, null);

        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Set here so the placeholder shows until onResume's request supplies an adapter, and
        // whenever that adapter holds no messages.
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Populate the listView
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);

        // Each resume starts a new request and a new dialog, so returning to this screen always
        // refreshes the list.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading inbox...", true);
        InboxMessagesService.getInboxMessages(new Callback<List<InboxMessage>>() {
            @Override
            public void onSuccess(List<InboxMessage> result) {
                // Dismissed before the isAdded check so the dialog never outlives a detached
                // fragment.
                progressDialog.dismiss();
                if (isAdded()) {
                    InboxMessageAdapter adapter = new InboxMessageAdapter(getActivity(), result);
                    listView.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (isAdded()) {
                    CallbackFailureChecker.checkCommonFailures(getActivity(), e);
                }
                progressDialog.dismiss();
            }
        });
    }
}
