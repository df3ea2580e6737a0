/*
 * Lists Location entries, filling the name, address, city line, an optional banner image and a
 * points-or-distance field. fillListItem and locationClicked are static so other views can fill
 * the same row layout and open the same details screen. The details activity class is taken from
 * the application object rather than fixed here.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Location;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

public class LocationsAdapter extends DrarivioArrayAdapter<Location> implements DrarivioArrayAdapter.AdapterClickListener<Location> {

	public LocationsAdapter(Context context, int textViewResourceId, List<Location> objects) {
		super(context, textViewResourceId, objects);
		setClickListener(this);
	}

	public LocationsAdapter(Context context, List<Location> objects) {
		this(context, R.layout.adapter_location, objects);
		setClickListener(this);
	}

	@Override
	protected void decorateView(View view, Location object) {
		LocationsAdapter.fillListItem(view, object, mContext);
	}

	@Override
	public void onItemClick(View view, Location location) {
		 locationClicked(mContext, location);
    }

    public static void locationClicked(Context context, Location location) {
		Intent nextActivity = new Intent(context, ((DrarivioApplication)context.getApplicationContext()).getLocationDetailsClass());
    	nextActivity.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
    	context.startActivity(nextActivity);
    }

	public static void fillListItem(View view, Location location, Context context) {
		TextView name = (TextView)view.findViewById(android.R.id.title);
		name.setText(location.getName());

		TextView address1 = (TextView)view.findViewById(android.R.id.text1);
		address1.setText(location.getAddress1());

		TextView cityLine = (TextView)view.findViewById(android.R.id.text2);
		// Joins the city, state and postal code, for example "Springfield, IL 62701".
		cityLine.setText(location.getCity() + ", " + location.getStateOrProvince() + " " + location.getPostalCode());

		ImageView logo = (ImageView)view.findViewById(android.R.id.icon);
		if(location.hasAttribute("BANNER")) {
			//attribute is expecting VALUE;URL format
			String[] bannerVal = location.getAttribute("BANNER").split(";");
			if(bannerVal.length >= 2) {
				String url = bannerVal[1];
				ImageLoader.getInstance().displayImage(url, logo);
			}
		}

		TextView pointsDistance = (TextView)view.findViewById(R.id.points_distance);
		// A points attribute takes priority; distance is considered only when there is none and
		// the boolean resource enables it.
		if(location.hasAttribute("points")){
			pointsDistance.setText(location.getAttribute("points"));
		}
		else {
			if(context.getResources().getBoolean(R.bool.drarivio_show_location_distance)) {
				// Only display the location's distance away if we know something about the location
				// If we know nothing, nothing at all (no address, no lat/long, no zip code, etc), the distance will be 0.
				if(location.getDistance() == 0.0) {
					pointsDistance.setText("");
				}
				else {

					String countryCode = Locale.getDefault().getCountry();
					//display according to country code
					if(countryCode.equals("US") || countryCode.equals("LR") || countryCode.equals("MM")) {
						// Distance is taken as kilometres and, for US, LR and MM locales,
						// multiplied by 0.621371192, so 10.0 becomes "6.2 mi". Other countries get
						// one-decimal kilometres.
						pointsDistance.setText(String.format("%.1f mi", location.getDistance() * .621371192));
					}
					else {
						//else use kilometers
						pointsDistance.setText(String.format("%.1f km", location.getDistance()));
					}
				}
			}
		}
	}
}
