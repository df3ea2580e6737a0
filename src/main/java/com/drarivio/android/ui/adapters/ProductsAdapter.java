/*
 * Lists products sorted by their natural ordering, opens ProductDetails on tap, and supports
 * case-insensitive title search through a Filter. Filtering builds a subset list that getCount and
 * getItem read instead of the full list while it is set. A null result, from an empty constraint
 * or no products, clears the subset so the whole sorted list shows again. Filtering never changes
 * the full list itself.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.ProductDetails;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Product;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductsAdapter extends DrarivioArrayAdapter<Product> implements DrarivioArrayAdapter.AdapterClickListener<Product>, Filterable {

    private final Filter mFilter = new ProductFilter();
    private List<Product> mFilteredProducts = null; 
    
	/**
	 * Private, so every instance comes through the public constructor and is sorted.
	 */
	private ProductsAdapter(Context context, int textViewResourceId, List<Product> objects) {
		super(context, textViewResourceId, objects);
        setClickListener(this);
	}

    public ProductsAdapter(Context context, List<Product> objects) {
        this(context, R.layout.adapter_product, objects);
    	sortProducts();
    }

	@Override
	protected void decorateView(View view, Product object) {

		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setText(object.getTitle());

		ImageView image = (ImageView)view.findViewById(android.R.id.icon);
		Media media = object.getMedia();
        // Clears the image first so a reused row does not show the previous product's thumbnail
        // while the new one loads or when there is none.
        image.setImageDrawable(null);
        if (media != null && media.getThumbUrl() != null && media.getThumbUrl().length() > 0) {
        	ImageLoader.getInstance().displayImage(media.getThumbUrl(), image);
        } else {
            image.setImageDrawable(null);
        }
	}

	@Override
	public void onItemClick(View view, Product product) {
		Intent nextActivity = new Intent(mContext, ProductDetails.class);
    	nextActivity.putExtra("com.drarivio.android.ui.activities.ProductDetails.EXTRA_PRODUCT", (Parcelable) product);
    	mContext.startActivity(nextActivity);

	}

    /**
     * Positions refer to the filtered subset whenever one is set, so getView and clicks act on
     * filtered items.
     */
    @Override
    public int getCount() {
        if (mFilteredProducts != null)
            return mFilteredProducts.size();
    
        return super.getCount();
    }

    @Override
    public Product getItem(int position) {
        if (mFilteredProducts != null)
            return mFilteredProducts.get(position);
    
        return super.getItem(position);
    }
    
    /**
     * Sorts a copy, then refills the backing list in place, since getObjects returns the base
     * adapter's own list. Collections.sort requires Product to be Comparable.
     */
    private void sortProducts() {
        ArrayList<Product> products = new ArrayList<Product>(this.getObjects());
    	Collections.sort(products);
    	this.getObjects().clear();
    	this.addObjects(products);
    	this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    
    private class ProductFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            
            final List<Product> products = getObjects();
            
            //Do your comparison with products based on the
            //constraint (search text)
            if (constraint == null || constraint.length() <= 0 || products == null || products.size() == 0)
                return null;
            
            //Build list of subset of the products that match the filter text.
            ArrayList<Product> subset = new ArrayList<Product>();
            for (Product product : products) {
                // Matches a substring of the lowercased title, so "app" matches "Apple Juice".
                if (product.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()))
                    subset.add(product);
            }
            
            FilterResults results = new FilterResults();
            results.count = subset.size();
            results.values = subset;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            
            if (results != null)
                mFilteredProducts = (List<Product>)results.values;
            else
                mFilteredProducts = null;
            notifyDataSetChanged();
        }
        
    }
}
