/*
 * Shows the "Home" promos as an auto-advancing pager of images. On attach, updatePromosAds rereads
 * the cycle time, removes the pages from the previous successful load and requests promos. Success
 * appends one ImageView per promo. Failure replaces the adapter with a single default page.
 * mLoadedImages records what the last successful load added, so a refresh removes only those pages
 * and keeps ones added with addImage. Each onPageScrolled reposts mRunnable on the main-thread
 * handler, which steps to the next page and wraps at the end, and detaching cancels it.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Promos;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.PromosService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link ViewPager} that loads {@link Promos} from {@link PromosService} and displays them
 * in a carousel format.
 */
public class PromoCarousel extends ViewPager {

    /**
     * Universal Image Loader options shared by all pages: memory and disk caching, EXIF
     * orientation applied, and RGB_565 bitmaps at 2 bytes per pixel with no alpha.
     */
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
    .cacheInMemory(true)
    .cacheOnDisk(true)
    .considerExifParams(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .build();
    
    /**
     * Seconds between automatic page changes, reloaded from settings (default 8) on every
     * updatePromosAds.
     */
    private int mPromoCycleTimeInSeconds = 8;
    /**
     * Read only when a page's ImageView is created, so existing pages keep their old scale type.
     */
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    public PromoCarousel(Context context)
    {
        super(context);

        // Starts with an empty mutable list that addAll and addItem later grow in place.
        setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), getContext()));
    }

    public PromoCarousel(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        
        setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), getContext()));
    }
    
    public void setScaleType(ImageView.ScaleType type)
    {
        mScaleType = type;
    }
    
    @Override
    protected void onAttachedToWindow()
    {
      super.onAttachedToWindow();
      
      // Leaves a 50-pixel gap between adjacent pages.
      setPageMargin(50);
      
      updatePromosAds();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        mHandler.removeCallbacks(mRunnable);
    }
    
    public void updatePromosAds()
    {
        // Cancels any pending advance before the page set changes.
        mHandler.removeCallbacks(mRunnable);
        mPromoCycleTimeInSeconds = Drarivio.getSettings()
                .getInt("promoCycleTimeInSeconds", 8);
        
        // Removes only the previous successful load's pages; pages from addImage are not tracked
        // and stay.
        if (!mLoadedImages.isEmpty())
        {
            ((ViewPageItemAdapter) getAdapter()).removeAll(mLoadedImages);
            mLoadedImages.clear();
        }
        
        PromosService.getPromos("Home", new Callback<List<Promos>>() {

            @Override
            public void onSuccess(List<Promos> response) {
                
                List<PromoImage> images = new ArrayList<PromoImage>();
                
                for (Promos promo : response)
                {
                    // Each page shows the placeholder drawable until the loader replaces it with
                    // the downloaded image.
                    ImageView imageView = new ImageView(getContext());
                    imageView.setScaleType(mScaleType);
                    imageView.setImageResource(R.drawable.promo_default);
                    
                    ImageLoader.getInstance().displayImage(
                        promo.getImage().getUrl(), imageView, options);
                    
                    images.add(new PromoImage(imageView, promo));
                }
                
                // New pages are appended after any existing ones, such as those from addImage, and
                // the pager returns to the first page.
                mLoadedImages.addAll(images);
                ((ViewPageItemAdapter) getAdapter()).addAll(images);
                setCurrentItem(0);
            }

            @Override
            public void onFailure(Throwable throwable) {
                
                List<PromoImage> images = new ArrayList<PromoImage>();
                
                ImageView defaultView = new ImageView(getContext());
                defaultView.setScaleType(mScaleType);
                defaultView.setImageResource(R.drawable.promo_default);
                
                // Without this setting the fallback page shows only the placeholder drawable.
                if (Drarivio.getSettings().hasKey("defaultPromoImageUrl"))
                {
                    ImageLoader.getInstance().displayImage(
                    Drarivio.getSettings().getString("defaultPromoImageUrl", ""), defaultView, options);
                }
                
                images.add(new PromoImage(defaultView, null));
                
                // A new adapter replaces the old one, dropping any addImage pages; the null promo
                // makes the page ignore clicks.
                setAdapter(new ViewPageItemAdapter(images, getContext()));
                setCurrentItem(0);
            }
        
        });
    }
    
    /**
     * Inserts an untracked page at the front; a null url leaves just the placeholder drawable.
     */
    public void addImage(String url)
    {
        ImageView defaultView = new ImageView(getContext());
        defaultView.setScaleType(mScaleType);
        defaultView.setImageResource(R.drawable.promo_default);

        if (url != null)
        {
            ImageLoader.getInstance().displayImage(url,
                    defaultView, options);
        }
        
        ((ViewPageItemAdapter) getAdapter()).addItem(0, new PromoImage(defaultView, null));
    }
    
    /**
     * Pages added by the most recent successful load, so the next refresh can remove exactly those
     * pages.
     */
    private final List<PromoImage> mLoadedImages = new ArrayList<PromoImage>();
    
    /**
     * Bound to the main looper so the advance always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRunnable = new Runnable() {
        
        @Override
        public void run()
        {
            if (getAdapter() != null) {
                // Wraps from the last page to the first; with 3 pages, index 2 goes to 0.
                if (getCurrentItem() == getAdapter().getCount() - 1) {
                    setCurrentItem(0);
                } else {
                    setCurrentItem(getCurrentItem() + 1);
                }
            }
        }
    };
    
    @Override
    protected void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels)
    {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // Every scroll, whether from the user or from the runnable's own page change, restarts the
        // countdown, e.g. 8 seconds becomes 8000 ms, and this repost keeps the cycle going.
        mHandler.removeCallbacks(mRunnable);
        
        mHandler.postDelayed(mRunnable, mPromoCycleTimeInSeconds * 1000);
    }
    
    /**
     * Pairs a page view with its promo; a null promo marks a default image.
     */
    private static class PromoImage
    {
        public final ImageView imageView;
        public final Promos promo;
        
        public PromoImage(ImageView view, Promos promo)
        {
            this.imageView = view;
            this.promo = promo;
        }
    }
    
    /**
     * Page views are held in the list itself, and each PromoImage serves as its page's key object.
     */
    private static class ViewPageItemAdapter extends PagerAdapter
    {
        /**
         * The list passed to the constructor is used directly, so addAll, addItem and removeAll
         * change that list.
         */
        private List<PromoImage> contents;
        private Context context;
        
        public ViewPageItemAdapter(List<PromoImage> views, Context context) {
            super();
            this.contents = views;
            this.context = context;
        }
        
        public void addAll(Collection<PromoImage> images)
        {
            contents.addAll(images);
            notifyDataSetChanged();
        }
        
        public void addItem(int position, PromoImage image)
        {
            contents.add(position, image);
            notifyDataSetChanged();
        }
        
        public void removeAll(Collection<PromoImage> images)
        {
            contents.removeAll(images);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return contents.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (object instanceof PromoImage)
            {
                // A page belongs to a key only if the key holds that exact ImageView.
                return ((PromoImage) object).imageView.equals(view);
            }
            return false;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // For any non-empty list, ViewPager keeps existing pages at their positions after
            // notifyDataSetChanged; it drops them all only once the list is empty.
            if (contents.isEmpty())
            {
                return POSITION_NONE;
            }
            else
            {
                return POSITION_UNCHANGED;
            }
            
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PromoImage promoImage = contents.get(position);
            
            // Clicks on a promo page pass the promo's id, click URL, click-to-call value and the
            // context to AdClickHandler.
            promoImage.imageView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (promoImage.promo == null) return; // Image is default.
                    
                    AdClickHandler.handleClick(promoImage.promo.getId(),
                            promoImage.promo.getClickToUrl(),
                            promoImage.promo.getClickToCall(),
                            context);
                }
            });
            
            // A view can have only one parent, so it is detached from any earlier container first;
            // otherwise addView would throw IllegalStateException.
            ViewParent parent = promoImage.imageView.getParent();
            if (parent != null)
            {
                ((ViewGroup)parent).removeView(promoImage.imageView);
            }
            container.addView(promoImage.imageView);
            
            // Returning the PromoImage makes it the key object that isViewFromObject and
            // destroyItem receive.
            return promoImage;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(((PromoImage) object).imageView);
        }
    };
}
