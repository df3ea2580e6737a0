package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class MediaListFragmentTest extends AppTestCase {

    @Test
    public void showsTheMediaOfItsCategoryAndOpensAnItemsAction() {
        ListView list = EventsFragmentTest.list(new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", MediaListFragment.class.getName())
                .putExtra(MediaListFragment.EXTRA_MEDIA_CATEGORY, "training"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Site safety", EventsFragmentTest.title(list, 0));
        assertEquals("http://127.0.0.1:8765/files/help.html", EventsFragmentTest.click(list, 0).getDataString());
    }
}
