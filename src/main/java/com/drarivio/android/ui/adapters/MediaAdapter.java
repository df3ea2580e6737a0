/*
 * Shows Media items as image rows, loading each URL through the shared image loader. The options
 * cache in memory and on disk, respect EXIF orientation and decode as RGB_565. The description
 * fills a title view only when the layout has one, so image-only layouts also work.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Media;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MediaAdapter extends DrarivioArrayAdapter<Media> {

    final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

	public MediaAdapter(Context context, int textViewResourceId, List<Media> objects, AdapterClickListener<Media> listener) {
		super(context, textViewResourceId, objects);
        setClickListener(listener);
	}

	public MediaAdapter(Context context, List<Media> objects) {
		// Passes no listener, so rows built through this constructor do not respond to clicks.
		this(context, R.layout.adapter_media, objects, null);
	}

	@Override
	protected void decorateView(View view, Media object) {
        ImageView image = (ImageView)view.findViewById(android.R.id.icon);
        TextView title = (TextView)view.findViewById(android.R.id.title);
        
        ImageLoader.getInstance().displayImage(object.getUrl(), image, options);

        if(title != null)
        	title.setText(object.getDescription());
	}

}
