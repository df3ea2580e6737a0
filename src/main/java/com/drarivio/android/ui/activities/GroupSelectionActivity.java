/*
 * Shows a list of groups passed in the starting intent, lets the user pick some, and returns the
 * chosen group ids to the caller. The activity needs EXTRA_GROUPS and finishes at once without it.
 * Ids in EXTRA_SELECTED_GROUP_IDS are preselected, and GroupsAdapter keeps the selection as the
 * user changes it. Both the Done menu item and the Back key end the activity with RESULT_OK and
 * the current selection.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.GroupsAdapter;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;

public class GroupSelectionActivity extends DrarivioBaseActivity {
    public static final String EXTRA_GROUPS = "com.drarivio.android.ui.activities.GroupSelectionActivity.EXTRA_GROUPS";
    public static final String EXTRA_SELECTED_GROUP_IDS = "com.drarivio.android.ui.activities.GroupSelectionActivity.EXTRA_SELECTED_GROUP_IDS";

    private static final int DONE_ID = 1;

    ArrayList<Group> mGroups;
    private ListView mListView;

    private GroupsAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setPageName(Drarivio.getSettings().getString("groupPageName", "Groups"));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_selection);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mListView = (ListView) findViewById(android.R.id.list);

        // Without groups the activity finishes and returns before building the adapter.
        mGroups = getIntent().getParcelableArrayListExtra(EXTRA_GROUPS);
        if (mGroups == null) {
            finish();
            return;
        }

        // A missing id list becomes an empty list, so no group starts selected.
        @SuppressWarnings("unchecked")
        ArrayList<Long> selectedIds = (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_SELECTED_GROUP_IDS);
        if (selectedIds == null) {
            selectedIds = new ArrayList<Long>();
        }

        mAdapter = new GroupsAdapter(this, mGroups, selectedIds);
        mListView.setAdapter(mAdapter);

        // The "" default means no header is added when the setting is absent or empty.
        final String text = Drarivio.getSettings().getString("groupPageText", "");
        if (!text.isEmpty()) {
            final View header = getLayoutInflater().inflate(R.layout.group_selection_page_text, null);
            final TextView headerText = (TextView) header.findViewById(android.R.id.text1);
            headerText.setText(text);
            // The header is added as not selectable, so tapping it does not count as choosing a
            // group.
            mListView.addHeaderView(headerText, null, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuItem done = menu.add(0, DONE_ID, 0, "Done");
        // setShowAsAction exists only from Honeycomb, so older devices show Done in the overflow
        // menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case DONE_ID:
                returnGroups();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back does not cancel; it returns the current selection just as Done does.
     */
    @Override
    public void onBackPressed() {
        returnGroups();
    }

    private void returnGroups() {
        // The ids are copied into an ArrayList so they travel as a Serializable extra, the same
        // form onCreate reads from EXTRA_SELECTED_GROUP_IDS.
        final ArrayList<Long> groups = new ArrayList<Long>();
        groups.addAll(mAdapter.getSelectedGroupIds());

        final Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_SELECTED_GROUP_IDS, groups);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
