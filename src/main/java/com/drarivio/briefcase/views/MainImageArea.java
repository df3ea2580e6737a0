/*
 * Fills a frame with one child the first time it is attached while visible. The child is a
 * PromoCarousel when the adPromosEnabled setting was on at class load. Otherwise it is an
 * ImageView showing a default drawable, which is swapped for the first companyLogoPortrait media
 * once that loads. onMeasure forces the height, so the child's size follows from the width and a
 * resource flag.
 */
package com.drarivio.briefcase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivio.android.ui.views.PromoCarousel;
import com.drarivio.briefcase.R;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MediaService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Settings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MainImageArea extends FrameLayout {
	/**
	 * The flag is read once when the class loads, so changing the setting later does not change it
	 * within the same process.
	 */
	static boolean sAdPromosEnabled;
	
	static {
        Settings settings = null;
        try {
            settings = Drarivio.getSettings();
        } catch (Exception e) {
            // Settings may be unavailable here; don't crash
        }
        if (settings != null) {
            sAdPromosEnabled = settings.getBoolean("adPromosEnabled", false);
        } else {
            sAdPromosEnabled = false;
        }
	}
	
	public MainImageArea(Context context) {
		this(context, null);
	}
	
	public MainImageArea(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MainImageArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The child-count check stops a second child being added when the view is detached and
		// attached again; a view attached while hidden gets no child.
		if (getVisibility() == View.VISIBLE && getChildCount() == 0) {
			loadView();
		}
	}
	
	private void loadView() {
		View v = null;
		if (sAdPromosEnabled) {
			v = new PromoCarousel(getContext());
			if (getResources().getBoolean(R.bool.image_area_fill)) {
				((PromoCarousel)v).setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				((PromoCarousel)v).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} else {
			final ImageView imageView = new ImageView(getContext());
			v = imageView;
			if (getResources().getBoolean(R.bool.image_area_fill)) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			imageView.setImageResource(R.drawable.promo_default);
			
			// Skips the media request in the layout editor, where only the default drawable is
			// shown.
			if (!isInEditMode()) {
				MediaService.findAll("companyLogoPortrait", null, null, new Callback<List<Media>>() {
					@Override
					public void onSuccess(List<Media> data) {
						// An empty result or a failure leaves the default drawable in place.
						if (data != null && !data.isEmpty()) {
							ImageLoader.getInstance().displayImage(data.get(0).getUrl(), imageView);
						}
					}
					@Override
					public void onFailure(Throwable e) {}				
				});
			}
		}
		this.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fill mode sets an exact height of a third of the width, so 900 px wide gives 300 px;
		// otherwise the height is fixed at 250 dp, which is 500 px at density 2.
		if (getResources().getBoolean(R.bool.image_area_fill)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 3, MeasureSpec.EXACTLY);
		} else {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
