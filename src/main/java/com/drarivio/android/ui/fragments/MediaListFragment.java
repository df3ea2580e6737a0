/*
 * Fragment that lists media items. onCreateView inflates a list, shows a progress dialog and asks
 * MediaService for the items that match the category, type and type-category arguments, then fills
 * the list with a MediaAdapter when the callback returns. Item taps come back through onItemClick,
 * which builds an OpenAction from the item's openAction attribute and passes it to the
 * application's kiosk action handler.
 */
package com.drarivio.android.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MediaService;

import java.util.List;

public class MediaListFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Media> {
	public static final String EXTRA_MEDIA_CATEGORY = "EXTRA_MEDIA_CATEGORY";
	public static final String EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE";
	public static final String EXTRA_MEDIA_TYPE_CATEGORY = "EXTRA_MEDIA_TYPE_CATEGORY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults the metric name to "Media" only when none is set; this must run before
		// super.onCreate, which sends the entry metric.
		if (getPageName() == null)
			setPageName("Media");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.list_layout, null);

		final ListView listView = base.findViewById(android.R.id.list);

		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading...", true);

		// Arguments must be present here; any of the three strings may be absent and is then
		// passed on as null.
		MediaService.findAll(getArguments().getString(EXTRA_MEDIA_CATEGORY), getArguments().getString(EXTRA_MEDIA_TYPE), 
				getArguments().getString(EXTRA_MEDIA_TYPE_CATEGORY), new Callback<List<Media>>() {
			@Override
			public void onSuccess(List<Media> data) {
				// The callback can arrive after the fragment is detached, so the list and failure
				// handling are skipped then, while the dialog is dismissed in every case.
				if (isAdded()) {
					listView.setAdapter(new MediaAdapter(getActivity(), R.layout.adapter_media_list, data, MediaListFragment.this));
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable t) {
				if (isAdded()) {
					CallbackFailureChecker.checkCommonFailures(getActivity(), t);
				}
				dialog.dismiss();
			}
		});

		return base;
	}

	@Override
	public void onItemClick(View view, Media item) {
		// The item's name and its openAction attribute together describe what a tap should open.
		OpenAction action = new OpenAction(item.getName(), item.getAttribute("openAction"));
		((DrarivioApplication) getActivity().getApplicationContext()).getKioskActionHandler().parseAction(action, item, getActivity());
	}
}
