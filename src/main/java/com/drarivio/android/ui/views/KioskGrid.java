/*
 * Shows kiosk media in a grid and keeps a JSON copy of each loaded list in SharedPreferences. The
 * first attach to a window calls refreshItems. For the root grid with location targeting enabled,
 * it first looks up a location. loadMedia then starts a MediaService request with the shared
 * KioskCallback and, if a cached copy exists under the same key, passes that copy to the callback
 * directly. The callback caches the list, filters a copy, and installs a new MediaAdapter. Clicks
 * go to the application's kiosk action handler, and the static parseUrl helpers expand ${key}
 * placeholders and map a URL to an Intent.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MediaService;
import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays a grid of {@link Media} items.
 */
public class KioskGrid extends ExpandingGridView implements DrarivioArrayAdapter.AdapterClickListener<Media>
{
    /**
     * Prefix of every cache key; the full key is this plus the callback's suffix, such as "Root",
     * "Root_loc_7" or "Root_12".
     */
    private static final String PREFS_ROOT_KEY = "Root";
    private static final String SHARED_PREFS_NAME = "KioskGrid";
    
    /**
     * Optional hook that edits a copy of each loaded list in place before it is shown.
     */
    private KioskMediaFilter mMediaFilter = null;
    /**
     * Null only before the first refreshItems, which sets it to an empty list at once, so a later
     * attach does not start a second load.
     */
    private List<Media> mMedia = null;
    /**
     * 0 selects the root kiosk listing, possibly by location; any other value loads that parent's
     * children.
     */
    private long mParentId = 0;
    /**
     * Shared by every load; loadMedia sets its cacheKeySuffix before each request, and onSuccess
     * uses it to pick the preference entry.
     */
    private KioskCallback mCallback = new KioskCallback();
    
    public KioskGrid(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public KioskGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public KioskGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public KioskGrid(Context context)
    {
        this(context, null);
    }

    public void setKioskMediaFilter(KioskMediaFilter filter)
    {
        mMediaFilter = filter;
    }
    
    /**
     * Takes effect on the next refreshItems; it does not reload by itself.
     */
    public void setParentId(long parentId)
    {
        mParentId = parentId;
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // On later attaches the loaded list is reused, and an adapter is only rebuilt when none is
        // set.
        if (mMedia == null)
        {
            refreshItems();
        }
        else if (getAdapter() == null)
        {
            setAdapter(new MediaAdapter(getContext(),
                    R.layout.adapter_kiosk, mMedia, KioskGrid.this));
        }
    }
    
    public void refreshItems()
    {
        // Assigned before the edit-mode return, so the layout preview ends with an empty, non-null
        // list and no service calls.
        mMedia = new ArrayList<Media>();
        
        if (isInEditMode()) return;
        
        // Location lookup happens only for the root grid with the setting on; every other case
        // loads without a location.
        if (mParentId == 0 && Drarivio.getSettings().getBoolean("mediaLocationTargetingEnabled", false))
        {
            LocationsService.findLocations(getContext(), new Callback<List<Location>> ()
            {
                @Override
                public void onSuccess(List<Location> response)
                {
                    // Only the first location is used; an empty result or a failed lookup falls
                    // back to the unlocated listing.
                    if (response.size() > 0)
                    {
                        loadMedia(response.get(0));
                    }
                    else
                    {
                        loadMedia(null);
                    }
                }

                @Override
                public void onFailure(Throwable throwable)
                {
                    loadMedia(null);
                }
                
            });
        }
        else
        {
            loadMedia(null);
        }
    }
    
    private void loadMedia(Location location)
    {
        // The suffix names the cache entry per source: location id 7 gives "Root_loc_7", parent id
        // 12 gives "Root_12", and the plain root listing uses "Root".
        if (mParentId == 0)
        {
            if (location != null)
            {
                mCallback.cacheKeySuffix = "_loc_" + location.getId();
                MediaService.findAllForLocation(null, "kiosk", "media", location, mCallback);
            }
            else
            {
                mCallback.cacheKeySuffix = "";
                MediaService.findAll(null, "kiosk", "media", mCallback);
            }
        }
        else
        {
            mCallback.cacheKeySuffix = "_" + mParentId;
            MediaService.getFromParent(mParentId, mCallback);
        }
        
        // Check if we can get a cached version...
        SharedPreferences prefs = getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // A cached list goes through the same onSuccess path as a live result, including rewriting
        // its own cache entry, right after the request is started.
        if (prefs.contains(PREFS_ROOT_KEY + mCallback.cacheKeySuffix))
        {
            String cached = prefs.getString(PREFS_ROOT_KEY + mCallback.cacheKeySuffix, "");
            // The anonymous TypeToken subclass keeps the generic List<Media> type for Gson, which
            // a plain class literal would lose.
            Type type = new TypeToken<List<Media>>() { }.getType();
            
            List<Media> items = Drarivio.getGson().fromJson(cached, type);
            
            mCallback.onSuccess(items);
        }
    }

    @Override
    public void onItemClick(View view, Media media)
    {
        // The media's name and its "openAction" attribute form the action; the application's
        // handler decides what opening it means.
        OpenAction action = new OpenAction(media.getName(), media.getAttribute("openAction"));
        ((DrarivioApplication)getContext().getApplicationContext()).getKioskActionHandler().parseAction(action, media, getContext());
    }

    /**
     * Parses a URL before translating it to an {@link Intent}.
     * 
     * This handles passing the proper data and action into the
     * intent depending on the URL string. For instance, a URL
     * starting with "tel:" will return a {@link Intent} with
     * the ACTION_DIAL action set.
     */
    public static Intent parseUrl(String url, Context context)
    {
        Uri uri = Uri.parse(parseUrl(url));
        
        Intent i;
        
        // A URI without a scheme is treated as "", so it falls through to the web view branch;
        // lowercasing makes "TEL:" match "tel".
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        scheme = scheme.toLowerCase();
        
        // "tel" dials, "mailto", "sms" and "smsto" use ACTION_SENDTO, and anything else, including
        // http, opens WebViewActivity with the URI as data.
        if (scheme.equals("tel"))
        {
            i = new Intent(Intent.ACTION_DIAL);
        }
        // All these fall under Intent.ACTION_SENDTO
        else if (Arrays.asList("mailto","sms","smsto").contains(scheme))
        {
            i = new Intent(Intent.ACTION_SENDTO, uri);
        }
        else
        {
            i = new Intent(context, WebViewActivity.class);
        }
        
        // Sets the data for all three branches; for ACTION_SENDTO it repeats the URI given to the
        // constructor.
        i.setData(uri);
        
        return i;
    }
    
    /**
     * This relies on the current user being initialized
     * and currently logged in.
     * 
     * When url has extra data and the params are not
     * set for this user... the code will replace the
     * {@code ${...}} portion with [an empty string].
     */
    public static String parseUrl(String url)
    {
        // Works from the last placeholder backwards, so replacements only change text at or after
        // pos and earlier placeholders keep their indexes.
        int pos = url.lastIndexOf("${");
        
        while (pos != -1)
        {
            // Takes "${" through the next "}" inclusive and strips the delimiters, e.g. "${id}"
            // gives key "id"; with no closing brace indexOf returns -1 and substring throws.
            String found = url.substring(pos, url.indexOf('}', pos) + 1);
            String key = found.substring(2, found.length() - 1);

            // User params take priority, so "token" uses the auth token only when no user param
            // has that key; a null param value and any unknown key both become "".
            if (Drarivio.getUser().getParams().containsKey(key))
            {
                String value = Drarivio.getUser().getParams().get(key);
                value = value != null ? value : "";
                // String.replace substitutes every occurrence of this placeholder at once.
                url = url.replace(found, value);
            }
            else if (key.equals("token"))
            {
                url = url.replace(found, Drarivio.getToken().getToken());
            }
            else
            {
                url = url.replace(found, "");
            }
            
            // Searching from pos - 1 finds only placeholders that start earlier, e.g. "x${a}${b}"
            // handles index 5 and then index 1, and pos 0 ends the loop.
            pos--;
            pos = url.lastIndexOf("${", pos);
        }
        
        return url;
    }
    /**
     * Receives both live and cached results; the cache always holds the unfiltered response.
     */
    private class KioskCallback implements Callback<List<Media>>
    {
        public String cacheKeySuffix = "";

        @Override
        public void onSuccess(List<Media> response)
        {
            String response_json = Drarivio.getGson().toJson(response);
            SharedPreferences prefs = getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes asynchronously, and the stored JSON replaces any earlier value under
            // the same key.
            prefs.edit().putString(PREFS_ROOT_KEY + cacheKeySuffix, response_json).apply();
            
            // The filter works on a copy, so it never changes the list that was just serialized.
            List<Media> filteredList = new ArrayList<Media>(response);
            if (mMediaFilter != null)
            {
                mMediaFilter.filterMedia(filteredList);
            }
            
            mMedia = filteredList;
            setAdapter(new MediaAdapter(getContext(), R.layout.adapter_kiosk, mMedia, KioskGrid.this));
            
            // new Handler() binds to the looper of the thread running onSuccess, and the adapter
            // is refreshed again 500 ms later.
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run()
                {
                    ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                }
            }, 500);
        }

        @Override
        public void onFailure(Throwable throwable)
        {
            // A failure is reported only while nothing is displayed; once a cached or earlier list
            // is showing, a failed request stays silent.
            if (mMedia == null || mMedia.isEmpty())
            {
                CallbackFailureChecker.checkCommonFailures(getContext(), throwable);
            }
        }
        
    }
    
    /**
     * filterMedia must edit the given list in place, since its result is read from that same list.
     */
    public interface KioskMediaFilter
    {
        public void filterMedia(List<Media> media);
    }
}
