/*
 * Fragment that lists products: either the favorites stored on the device or the result of a
 * ProductsService query built from the filter and product-type arguments. After an adapter is set,
 * the options menu is rebuilt so that onCreateOptionsMenu can add a search action. Its SearchView
 * sends each change in the query text to the adapter's filter. The order matters: the search item
 * exists only once an adapter is in place, and onQueryTextChange relies on that.
 */
package com.drarivio.android.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.ProductsAdapter;
import com.drarivio.android.ui.entities.FavoriteProducts;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.ProductsService;

import java.util.Arrays;
import java.util.List;

public class ProductsFragment extends DrarivioBaseFragment implements OnQueryTextListener {
	/**
	 * The id of the search item; onOptionsItemSelected matches it but adds no handling of its own.
	 */
	private static final int MENU_SEARCH = Menu.FIRST;

	public static final String EXTRA_PRODUCT_TYPES = "EXTRA_PRODUCT_TYPES";
	public static final String EXTRA_FILTERS = "EXTRA_FILTERS";
	public static final String EXTRA_FAVORITES = "EXTRA_FAVORITES";

	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set unconditionally before super.onCreate so the entry metric uses it, though an
		// EXTRA_ACTIVITY_METRIC_NAME argument still replaces it.
		setPageName("Products");

		super.onCreate(savedInstanceState);

		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.fragment_product_list, container, false);
		View emptyView = base.findViewById(android.R.id.empty);

		mListView = base.findViewById(android.R.id.list);
		// The empty view shows while no adapter is set or the adapter is empty, e.g. during
		// loading or when the query returns nothing.
		mListView.setEmptyView(emptyView);

		// Favorites load without a network call; with zero favorites no adapter is set, so the
		// empty view shows and no search item appears.
		if (getArguments().getBoolean(EXTRA_FAVORITES)) {
			if (isAdded()) {
				Product[] products = FavoriteProducts.getInstance(getActivity()).getProducts();
				if (products.length > 0) {
					List<Product> list = Arrays.asList(products);
					ProductsAdapter listViewAdapter = 
							new ProductsAdapter(getActivity(), list);
					mListView.setAdapter(listViewAdapter);
					// Rebuilds the menu now that an adapter exists, so the search item gets added.
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		} else {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Please wait...", "Loading...", true);

			ProductsService.findAll(getArguments().getString(EXTRA_FILTERS), getArguments().getString(EXTRA_PRODUCT_TYPES), new Callback<List<Product>>() { 
				@Override
				public void onSuccess(List<Product> products) {
					// Dismissed before the isAdded check so the dialog closes even if the fragment
					// was detached while loading.
					dialog.dismiss();

					if (isAdded()) {
						ProductsAdapter listViewAdapter = 
								new ProductsAdapter(getActivity(), products);
						mListView.setAdapter(listViewAdapter);
						getActivity().supportInvalidateOptionsMenu();
					}
				}

				@Override
				public void onFailure(Throwable t) {
					dialog.dismiss();

					if (isAdded())
						CallbackFailureChecker.checkCommonFailures(getActivity(), t);
				}
			});
		}

		return base;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With no adapter there is nothing to search, so no item is added; the code that sets an
		// adapter invalidates the menu so this runs again.
		if (mListView.getAdapter() == null)
			return;

		MenuItem item = menu.add(0, MENU_SEARCH, 0, "Search");
		item.setIcon(R.drawable.ic_search_white_24dp);

		Context context = getActivity();
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			context = actionBar.getThemedContext();
		}
		// Built with the action bar's themed context when there is one, so the field matches the
		// bar's styling.
		SearchView searchView = new SearchView(context);
		searchView.setOnQueryTextListener(this);
		MenuItemCompat.setActionView(item, searchView);
		// The item is always shown as an icon and expands into the search field.
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		applyMenuColor(context, menu);
	}

	private void applyMenuColor(Context themedContext, Menu menu) {
		// Tint the menu item icons with the theme's primary text color.
		TypedValue typedValue = new TypedValue();
		// If the theme lacks the attribute, the icons keep their own colors.
		if (!themedContext.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true))
			return;
		// The resolved resource id is read as a color resource; getColor with a theme argument
		// exists only from API level M, hence the branch below.
		Integer color = typedValue.resourceId;

		for (int i=0; i<menu.size(); i++) {
			MenuItem item = menu.getItem(i);

			Drawable drawable = item.getIcon();
			if (drawable != null) {
				// Wrapping and mutating first makes the tint change this item's drawable instance,
				// not shared drawable state.
				drawable = DrawableCompat.wrap(drawable);
				drawable.mutate();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					DrawableCompat.setTint(drawable, getResources().getColor(color, null));
				} else {
					DrawableCompat.setTint(drawable, getResources().getColor(color));
				}
				item.setIcon(drawable);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The adapter is present here because the search item is only added once one is set.
		ProductsAdapter adapter = ((ProductsAdapter) mListView.getAdapter());
		Filter filter = adapter.getFilter();
		filter.filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submission to the SearchView, since the list is already filtered
		// as the text changes.
		return false;
	}
}
