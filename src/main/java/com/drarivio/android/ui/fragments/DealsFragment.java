/*
 * Shows deals loaded from DealsService on every resume, sorted by end date and handed to a
 * DealsAdapter. A modal progress dialog covers the request and is dismissed on both success and
 * failure. The list is only touched while the fragment is still attached, and failures go to the
 * shared common-failure checker.
 */
package com.drarivio.android.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DealsFragment extends DrarivioBaseFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Deals");
        super.onCreate(savedInstanceState);
    }

    /**
     * Kept from onCreateView so onResume can attach it to the list, which shows it until an
     * adapter arrives and whenever that adapter is empty.
     */
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use the Inflater to create the view here in order to use our own custom layout
        View view = inflater.inflate(R.layout.fragment_deal_list, null);
        mEmptyView = view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Populate the deals list
        final ListView listView = (ListView)getView().findViewById(android.R.id.list);
        listView.setEmptyView(mEmptyView);

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading deals...", true);
        DealsService.getDeals(new Callback<List<Deal>>() {
            @Override
            public void onSuccess(List<Deal> result) {

                // Sort by expiration date, deals without expiration dates go first
                Collections.sort(result, new Comparator<Deal>() {
                    @Override
                    public int compare(Deal lhs, Deal rhs) {
                        // Example: deals ending B, never, and A with A before B sort as never, A,
                        // B. Two deals without end dates compare equal, and Collections.sort is
                        // stable, so they keep the service's order.
                        if (lhs.getEndDate() == null)
                            return rhs.getEndDate() == null ? 0 : -1;
                        else if (rhs.getEndDate() == null)
                            return 1;
                        else
                            return lhs.getEndDate().compareTo(rhs.getEndDate());
                    }
                });

                // Dismissed before the isAdded check so the dialog closes even if the fragment was
                // detached while the request ran.
                progressDialog.dismiss();
                if (isAdded()) {
                    DealsAdapter adapter = new DealsAdapter(getActivity(), result);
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
