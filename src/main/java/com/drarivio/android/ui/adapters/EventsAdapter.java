/*
 * Lists Event entries, showing each event's name and a start-time string. The string is a medium
 * date plus an hour, minute and time-zone pattern. Tapping a row opens EventDetails with the event
 * as an extra.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.sdk.entities.Event;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventsAdapter extends DrarivioArrayAdapter<Event> implements DrarivioArrayAdapter.AdapterClickListener<Event> {

	private static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private static DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a zzz");
	
	public EventsAdapter(Context context, int textViewResourceId, List<Event> objects) {
		super(context, textViewResourceId, objects);
		setClickListener(this);
	}

	/**
	 * Click handling comes from the delegated constructor, which registers the adapter itself.
	 */
	public EventsAdapter(Context context, List<Event> objects) {
		this(context, R.layout.adapter_event, objects);
	}
	
	@Override
	protected void decorateView(View view, Event object) {
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setText(object.getName());
		
		TextView eventTime = (TextView)view.findViewById(android.R.id.text1);
		eventTime.setText(buildEventTimeString(object.getStartDate()));		
	}

	@Override
	public void onItemClick(View view, Event event) {
		Intent nextActivity = new Intent(mContext, EventDetails.class);
    	nextActivity.putExtra("com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT", event);
    	mContext.startActivity(nextActivity);
	}
	
    /**
     * Joins the date part and the time part with a comma; in an English locale the time part reads
     * like "3:05 PM EST".
     */
    public static String buildEventTimeString(Date date) {
    	return DATE_FORMAT.format(date) + ", " + TIME_FORMAT.format(date);
    }
}
