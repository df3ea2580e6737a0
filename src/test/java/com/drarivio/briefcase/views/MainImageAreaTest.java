package com.drarivio.briefcase.views;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainImageAreaTest extends AppTestCase {

    @Test
    public void showsHomePromosWhenAdPromosEnabledAndCallWinsOnClick() {
        waitForSettings();
        boolean enabled = MainImageArea.sAdPromosEnabled;
        MainImageArea.sAdPromosEnabled = true;
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MainImageArea area = new MainImageArea(activity);
            activity.setContentView(area);
            ViewPager carousel = (ViewPager) area.getChildAt(0);
            // the seed's two "Home" promos, not the "Kiosk" one
            waitFor(() -> carousel.getAdapter().getCount() == 2 && carousel.getChildCount() > 0);

            carousel.getChildAt(0).performClick();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:5551230100", dial.getDataString());
        } finally {
            MainImageArea.sAdPromosEnabled = enabled;
        }
    }
}
