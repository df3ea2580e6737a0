/*
 * Hosts a rotating banner slot. Each cycle clears its children and adds one ad view, picked at
 * random using provider percentages read from settings. Providers are factories kept by name in a
 * shared static map; the built-in one fetches a banner from the ads service and opens its target
 * on click. The cycle is a Runnable that reposts itself on the view's Handler. It starts when the
 * view is attached while visible or when the ad context is set, and stops on detach. The
 * adBannersEnabled setting is checked on every load, so turning it off keeps the current ad but
 * loads no new ones.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.DrarivioMap;
import com.drarivio.sdk.services.AdsService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.Settings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class AdView extends FrameLayout {

    /**
     * Factory for ad views, registered with addProvider. Its name must also appear in the
     * percentage settings for it ever to be picked.
     */
    public interface Provider {

        /**
         * Return a View for the given custom context.
         *
         * @param context   View context.
         * @param adContext Custom context string.
         * @return A view for the ad.
         */
        View getView(Context context, String adContext);

    }

    /**
     * View for the built-in provider: an image that shows one banner from the ads service. It
     * hides itself when no banner arrives and passes clicks to AdClickHandler.
     */
    private static class DrarivioAdView extends AppCompatImageView implements View.OnClickListener {

        static final String PROVIDER_NAME = "Drarivio";

        /**
         * Stays null until the service returns an ad, and clicks are ignored while it is null.
         */
        private Ad mAd;

        public DrarivioAdView(Context context) {
            this(context, null);
        }

        public DrarivioAdView(final Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DrarivioAdView(final Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setOnClickListener(this);
            //Minimum height of 50dp
            setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics()));
        }

        public void setAdContext(String context) {
            //Pull ad from ads service
            AdsService.getAd(context, AdsService.Type.AD_BANNER, new Callback<Ad>() {
                @Override
                public void onSuccess(Ad ad) {
                    mAd = ad;
                    //Handle image
                    if (ad != null) {
                        // A view metric is sent for every ad received, before its image has
                        // loaded.
                        MetricsService.send(MetricsService.Type.VIEW_PROMO, Long.toString(mAd.getId()), getContext(), null);
                        ImageLoader.getInstance().displayImage(ad.getImage().getUrl(), DrarivioAdView.this, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                //Set aspect ratio accurately
                                double targetWidth = getWidth();
                                double imageWidth = bitmap.getWidth();

                                ViewGroup.LayoutParams params = getLayoutParams();
                                // Keeps the bitmap's aspect ratio at the view's current width. For
                                // example, a 600x100 image in a 1080-wide view gives 100 *
                                // 1080/600 = 180.
                                params.height = (int) (bitmap.getHeight() * (targetWidth / imageWidth));
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    } else {
                        // Only this image view is hidden; the surrounding AdView stays in the
                        // layout.
                        setVisibility(GONE);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    setVisibility(GONE);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mAd == null) {
                return;
            }
            AdClickHandler.handleClick(mAd.getId(), mAd.getClickToUrl(), mAd.getClickToCall(), getContext());
        }
    }

    static final Random sRand = new Random();

    /**
     * Provider factories by name, shared by all instances. The built-in one is registered in the
     * static block below.
     */
    static final HashMap<String, Provider> sProviders = new HashMap<>();
    /**
     * Percentage weight per provider name, read once when the class loads.
     */
    static DrarivioMap sAdPercentages;
    static long sCycleTimeSeconds;

    private String mAdContext = null;

    static {
        //Default values
        Settings settings = null;
        // If fetching settings throws or returns null, every ad goes to the built-in provider and
        // the cycle is 60 seconds.
        try {
            settings = Drarivio.getSettings();
        } catch (Exception e) {
            //Fall back to the defaults below
        }
        if (settings != null) {
            sAdPercentages = new DrarivioMap(settings.getString("adPercentages", "Drarivio,100"));
            sCycleTimeSeconds = settings.getLong("adCycleTimeInSeconds", 60);
        } else {
            sAdPercentages = new DrarivioMap("Drarivio,100");
            sCycleTimeSeconds = 60;
        }
        // Sorted snapshot of the names in the percentage map. It fixes the order in which weights
        // are summed, and names registered later through addProvider are never added to it.
        sProviderNames = new TreeSet<>(sAdPercentages.map().keySet());

        //Drarivio provider
        addProvider(DrarivioAdView.PROVIDER_NAME, new Provider() {
            @Override
            public View getView(Context context, String adContext) {
                DrarivioAdView adView = new DrarivioAdView(context);
                adView.setAdContext(adContext);
                return adView;
            }
        });
    }

    public static void addProvider(String name, Provider provider) {
        sProviders.put(name, provider);
    }

    static final TreeSet<String> sProviderNames;

    private final Handler mHandler = new Handler();
    /**
     * Loads an ad, then reposts itself, so one run keeps the cycle going. For example, 60 seconds
     * gives a 60000 ms delay. It keeps reposting even while banners are disabled, because loadAd
     * just returns.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            loadAd();
            mHandler.postDelayed(mRunnable, sCycleTimeSeconds * 1000);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //First load
        if (getVisibility() == VISIBLE) {
            // Clearing pending runs first keeps a single cycle alive instead of stacking a second
            // one.
            mHandler.removeCallbacks(mRunnable);
            mRunnable.run(); //Run synchronously so that we can load immediately
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //Custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        // Without an ad_context attribute the context stays null, and it is passed to providers as
        // null.
        String adContext = a.getString(R.styleable.AdView_ad_context);
        if (adContext != null) {
            mAdContext = adContext;
        }
        a.recycle();

    }

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setAdContext(String adContext) {
        mAdContext = adContext;
        //Load ad if banners are currently enabled
        if (!Drarivio.getSettings().getBoolean("adBannersEnabled", true)) {
            return;
        }
        // Restarts the cycle at once, so the new context is used now rather than at the next tick.
        mHandler.removeCallbacks(mRunnable);
        mRunnable.run();
    }

    /**
     * Return a new view with an ad that was chosen by percentage.
     *
     * @return A view representing the chosen ad, null if no ad could be created.
     */
    private View nextAdView() {
        // Walks the names in sorted order, adding weights until the running total exceeds the
        // draw. With weights A=30 and B=50, draws 0-29 pick A, 30-79 pick B, and 80-99 fall
        // through to null, leaving the slot empty.
        int which = sRand.nextInt(100);
        int currentPercent = 0;
        for (String provider : sProviderNames) {
            currentPercent += sAdPercentages.getInt(provider, 0);
            if (which < currentPercent) {
                Provider p = sProviders.get(provider);
                if (p != null) {
                    return p.getView(getContext(), mAdContext);
                }
                // A chosen name with no registered provider gives no ad; the next name is not
                // tried.
                return null;
            }
        }
        return null;
    }

    private void loadAd() {
        //No throwing in edit mode for designers
        if (isInEditMode()) {
            return;
        }

        //Custom setting to enable/disable ads
        if (!Drarivio.getSettings().getBoolean("adBannersEnabled", true)) {
            return;
        }

        // The previous ad is removed only after both checks pass, so a preview or disabled slot
        // keeps what it already shows.
        removeAllViews();

        View newAd = nextAdView();
        if (newAd != null) {
            addView(newAd, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
