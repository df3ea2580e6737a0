package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class MediaListFragmentTest extends AppTestCase {

    @Test
    public void showsTheMediaOfItsCategoryAndOpensAnItemsAction() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", MediaListFragment.class.getName())
                .putExtra(MediaListFragment.EXTRA_MEDIA_CATEGORY, "training");
        ListView list = EventsFragmentTest.list(intent);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Site safety", EventsFragmentTest.title(list, 0));
        assertEquals("Installer handbook", EventsFragmentTest.title(list, 1));

        list.getAdapter().getView(0, null, list).performClick();
        Intent page = waitForStarted((Activity) list.getContext());
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/files/help.html", page.getDataString());
    }
}
