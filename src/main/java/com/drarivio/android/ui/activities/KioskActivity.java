/*
 * Shows the kiosk grid layout. When the intent carries EXTRA_MEDIA_ID, that id is handed to the
 * grid as its parent id; otherwise the grid keeps its own starting state.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.KioskGrid;

public class KioskActivity extends DrarivioBaseActivity {
    public static final String EXTRA_MEDIA_ID = "com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setPageName("Kiosk");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Checking hasExtra first keeps a missing id from reaching the grid as 0.
        if (getIntent().hasExtra(EXTRA_MEDIA_ID)) {
            ((KioskGrid) findViewById(android.R.id.list)).setParentId(getIntent().getLongExtra(EXTRA_MEDIA_ID, 0));
        }
    }
}
