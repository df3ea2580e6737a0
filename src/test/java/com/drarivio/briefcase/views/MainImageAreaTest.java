/*
 * Robolectric tests of the promo and logo views, loaded from the test server's seed once settings
 * are in. The first test turns on MainImageArea's static promo flag, checks that only Home promos
 * fill its carousel, and checks that a click dials. The second detaches and re-attaches a
 * PromoCarousel to check its page count. The third waits for the kiosk header image to show the
 * seeded logo.
 */
package com.drarivio.briefcase.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.views.PromoCarousel;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainImageAreaTest extends AppTestCase {

    @Test
    public void showsHomePromosWhenAdPromosEnabledAndCallWinsOnClick() {
        waitForSettings();
        // The flag is static, so it is saved here and restored in finally to keep it from leaking
        // into other tests.
        boolean enabled = MainImageArea.sAdPromosEnabled;
        MainImageArea.sAdPromosEnabled = true;
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MainImageArea area = new MainImageArea(activity);
            activity.setContentView(area);
            // The carousel is the area's first child.
            ViewPager carousel = (ViewPager) area.getChildAt(0);
            // the seed's two "Home" promos, not the "Kiosk" one
            waitFor(() -> carousel.getAdapter().getCount() == 2 && carousel.getChildCount() > 0);

            // Clicking a promo page starts a dial intent with that promo's number.
            carousel.getChildAt(0).performClick();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:5551230100", dial.getDataString());
        } finally {
            MainImageArea.sAdPromosEnabled = enabled;
        }
    }

    @Test
    public void promoCarouselReloadedOnAttachKeepsOnlyItsNewPages() {
        waitForSettings();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromoCarousel carousel = new PromoCarousel(activity);
        activity.setContentView(carousel);
        // Waits for both the adapter count and the attached pages, since the pages are added after
        // the data loads.
        waitFor(() -> carousel.getAdapter().getCount() == 2 && carousel.getChildCount() == 2);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Removing and re-adding the view detaches and re-attaches it, which reloads the promos.
        content.removeView(carousel);
        content.addView(carousel);
        // The wait uses >= so it still ends if extra pages appear; the assertion then requires
        // exactly 2.
        waitFor(() -> carousel.getAdapter().getCount() == 2 && carousel.getChildCount() >= 2);
        assertEquals(2, carousel.getChildCount());
    }

    @Test
    public void showsTheCompanyLogoMedia() {
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        ViewGroup list = kiosk.findViewById(android.R.id.list);
        // The logo image is the first child of the first sibling view ahead of the list.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0)).getChildAt(0);
        // the seeded logo is 96 by 32, unlike the default image
        waitFor(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 96;
        });
        // Both sides are checked: 96 wide and 32 high.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
