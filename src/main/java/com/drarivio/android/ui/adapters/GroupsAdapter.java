package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Group;
import com.drarivio.sdk.services.GroupsService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupsAdapter
		extends DrarivioArrayAdapter<Group>
		implements DrarivioArrayAdapter.AdapterClickListener<Group> {

	final Set<Long> mSelectedGroupIds = new HashSet<Long>();

	public GroupsAdapter(Context context, int resource, List<Group> objects, Collection<Long> selectedGroupIds) {
		super(context, resource, objects);
		mSelectedGroupIds.addAll(selectedGroupIds);
		setClickListener(this);
	}

	public GroupsAdapter(Context context, List<Group> objects, Collection<Long> selectedGroupIds) {
		this(context, R.layout.adapter_group, objects, selectedGroupIds);
	}

	/**
	 * Return the list of Group IDs which have been selected.  These IDs are for any of the Groups
	 * that were on the list originally as well as any of the groups that were added later.
	 */
	public Set<Long> getSelectedGroupIds() {
		return mSelectedGroupIds;
	}


	@Override
	protected void decorateView(View view, Group object) {
		CheckedTextView title = (CheckedTextView)view;
		title.setText(object.getName());
		title.setChecked(mSelectedGroupIds.contains(object.getId()));
	}

	@Override
	public void onItemClick(View view, Group group) {
		if (view instanceof CheckedTextView) {
			final CheckedTextView checkView = (CheckedTextView)view;
			checkView.setChecked(!checkView.isChecked());

			if (checkView.isChecked()) {
				GroupsService.joinGroup(group.getId(), null);
				mSelectedGroupIds.add(group.getId());
			} else {
				GroupsService.leaveGroup(group.getId(), null);
				mSelectedGroupIds.remove(group.getId());
			}
		}
	}
}
