/*
 * Shows a toolbar and a grid of media tiles loaded asynchronously from MediaService. When the list
 * arrives it is wrapped in a MediaAdapter, and this activity is registered as its click listener.
 * A tile click reads the media's openAction attribute, and only actions that start with the
 * service prefix and name getLocations are passed to the application's kiosk action handler; all
 * others are ignored.
 */
package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.MediaService;

import java.util.List;

public class TiledMenu extends DrarivioBaseActivity implements DrarivioArrayAdapter.AdapterClickListener<Media> {

    /**
     * The prefix includes its trailing comma, so the action name starts right after it.
     */
    private static final String OPEN_ACTION_SERVICE_NAME = "serviceName,";

    private GridView mGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiled_menu);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Acme");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // TODO: do not hard-code
        initGridView();
    }

    private void initGridView() {
        mGridView = (GridView) findViewById(android.R.id.list);
        // TODO implement 4x4 pages?
        com.drarivio.sdk.services.Callback<List<Media>> callback = new com.drarivio.sdk.services.Callback<List<Media>>() {
            @Override
            public void onSuccess(List<Media> media) {
                // A new adapter is created for each result, replacing any adapter already set on
                // the grid.
                MediaAdapter adapter = new MediaAdapter(TiledMenu.this, media);
                adapter.setClickListener(TiledMenu.this);
                mGridView.setAdapter(adapter);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures that the common checker does not handle are only logged, which leaves
                // the grid empty.
                if (!CallbackFailureChecker.checkCommonFailures(TiledMenu.this, throwable))
                    Log.e("TiledMenu", "Unable to load the menu tiles", throwable);
            }
        };
        // The null argument and the two type strings are passed as-is to the service; the callback
        // runs later, after onCreate has returned.
        MediaService.findAll(null, "KIOSK", "MEDIA", callback);
    }

    @Override
    public void onItemClick(View view, Media media) {
        String openAction = media.getAttribute("openAction");
        Log.e("MENUDEBUG", "openAction: " + openAction);

        if(openAction.startsWith(OPEN_ACTION_SERVICE_NAME)) {
            // Example: "serviceName,getLocations;x=1" becomes "getLocations;x=1", and the
            // semicolon step below turns it into "getLocations".
            String action = openAction.substring(OPEN_ACTION_SERVICE_NAME.length());

            // strip any parameters following a semicolon
            if(action.contains(";"))
                action = action.substring(0, action.indexOf(';'));

            Log.e("MENUDEBUG", "action: " + action);

            // Only "getLocations" is dispatched; any other action name does nothing.
            switch(action) {
                case "getLocations":
                    ((DrarivioApplication) getApplication()).getKioskActionHandler().parseAction(new OpenAction(media.getName(), openAction), media, this);
                    break;

            }
        }
    }
}
