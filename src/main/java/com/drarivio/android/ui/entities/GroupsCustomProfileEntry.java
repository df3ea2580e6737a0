/*
 * Adds a groups entry to the profile screen. init loads the groups asynchronously; on a non-empty
 * result it asks the fragment to refresh its custom entries and seeds the selected ids from groups
 * the user belongs to. Clicking builds an intent to GroupSelectionActivity carrying the groups and
 * the current selection, and the returned ids replace that selection. The field check and user
 * hooks leave the user unchanged.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.GroupSelectionActivity;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.GroupsService;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.List;

public class GroupsCustomProfileEntry implements ProfileBaseFragment.CustomProfileEntry {
  private final ArrayList<Group> mGroups = new ArrayList<Group>();
  private final ArrayList<Long> mSelectedGroups = new ArrayList<Long>();
  private Context mContext;

  @Override
  public void init(User user, final Context context, final ProfileBaseFragment profileBaseFragment) {
    // Cleared so that calling init again does not duplicate groups; the selected ids are reset
    // only after a non-empty successful load.
    mGroups.clear();
    mContext = context;
    GroupsService.getGroups(new Callback<List<Group>>() {
      @Override
      public void onSuccess(List<Group> groups) {
        mGroups.addAll(groups);
        if (!mGroups.isEmpty()) {
          profileBaseFragment.updateCustomFragments();
          mSelectedGroups.clear();
          for (Group g : mGroups) {
            if (g.doesBelong())
              mSelectedGroups.add(g.getId());
          }
        }
      }

      // On failure mGroups stays empty, so getTitle keeps returning null.
      @Override
      public void onFailure(Throwable e) {
        // Do nothing
      }
    });
  }

  @Override
  public String getTitle(Resources resources) {
    if (mGroups.isEmpty())
      return null;

    String username = Drarivio.getUsername();
    if (username == null)
      return null;

    // A groupPageName setting overrides the string resource for the title.
    if (Drarivio.getSettings().hasKey("groupPageName"))
      return Drarivio.getSettings().getString("groupPageName", "Groups");

    return resources.getString(R.string.user_profile_groups);
  }

  @Override
  public String getText() {
    return null;
  }

  @Override
  public int checkField() {
    return 0;
  }

  @Override
  public User customizeUser(User user, View field) {
    return user;
  }

  @Override
  public void doneWithUpdates() {
  }

  @Override
  public Intent onClicked() {
    // Uses the context stored by init, so init must run before the entry is clicked.
    Intent reqIntent = new Intent(mContext, GroupSelectionActivity.class);
    reqIntent.putExtra("com.drarivio.android.ui.activities.GroupSelectionActivity.EXTRA_GROUPS", mGroups);
    reqIntent.putExtra("com.drarivio.android.ui.activities.GroupSelectionActivity.EXTRA_SELECTED_GROUP_IDS", mSelectedGroups);
    return reqIntent;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onIntentResult(int requestCode, Intent data) {
    mSelectedGroups.clear();
    // Assumes the result carries the selected-ids extra as an ArrayList of Long; it replaces the
    // whole previous selection.
    mSelectedGroups.addAll((ArrayList<Long>) data.getSerializableExtra("com.drarivio.android.ui.activities.GroupSelectionActivity.EXTRA_SELECTED_GROUP_IDS"));
  }

}
