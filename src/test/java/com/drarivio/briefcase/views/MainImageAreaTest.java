package com.drarivio.briefcase.views;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainImageAreaTest extends AppTestCase {

    @Test
    public void showsTheCompanyLogoMedia() {
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        ViewGroup list = kiosk.findViewById(android.R.id.list);
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0)).getChildAt(0);
        // the seeded logo is 96 by 32, unlike the default image
        waitFor(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 96;
        });
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
