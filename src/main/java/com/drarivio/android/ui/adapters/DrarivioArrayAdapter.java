/*
 * Base list adapter that keeps its own copy of the items and inflates one layout resource per row.
 * getView reuses a passed-in row when there is one, attaches the optional click listener for that
 * row's item, then hands the row to the subclass's decorateView to fill. addObjects and removeItem
 * change the copy and notify the list so it redraws.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DrarivioArrayAdapter<T> extends BaseAdapter {

    private final int mResource;
    private final LayoutInflater mInflater;
    protected final Context mContext;
    private final List<T> mObjects;

    public DrarivioArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = textViewResourceId;
        // The items are copied into a new list, so later changes to the caller's list do not reach
        // the adapter; a null list becomes empty.
        if(objects != null) {
        	mObjects = new ArrayList<T>(objects);
        } else{
        	mObjects = new ArrayList<T>();
        }
    }

    protected List<T> getObjects() {
    	return mObjects;
    }
    
    public void addObjects(List<T> objects) {
    	if(objects != null){
    		mObjects.addAll(objects);
    		notifyDataSetChanged();
    	}
    }
    
    public void setClickListener(AdapterClickListener<T> listener) {
        mClickListener = listener;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when items are removed.
        return position;
    }
    
    public void removeItem(T item) {
    	mObjects.remove(item);
    	notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final T object = getItem(position);

        if (view == null) {
            view = mInflater.inflate(mResource, parent, false);
        }

        // A fresh listener is set on each bind so a reused row reports the item it shows now, not
        // an earlier one.
        if(mClickListener != null){
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v, object);
                }});
        }

        decorateView(view, object);
        return view;
    }

    protected abstract void decorateView(View view, T object);

    // Optional convenience implementation of onItemClickListener
    public interface AdapterClickListener<T> {
        void onItemClick(View view, T object);
    }

    private AdapterClickListener<T> mClickListener;
}
