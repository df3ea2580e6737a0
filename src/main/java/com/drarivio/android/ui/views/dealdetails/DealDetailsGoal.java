/*
 * Fills the deal_details_goal layout with two texts, the goal progress and the claimed count. Both
 * are formatted by DealsAdapter's static helpers, and the caller takes the result from getView.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.sdk.entities.Deal;

/**
 * Shows a goal deal's progress and how many are still available.
 */
public class DealDetailsGoal {

    private final View mView;

    public DealDetailsGoal(Context context, LayoutInflater inflater, Deal deal) {
        mView = inflater.inflate(R.layout.deal_details_goal, null);

        TextView progress = (TextView) mView.findViewById(R.id.goal_progress);
        progress.setText(DealsAdapter.getProgressText(deal));

        // DealDetailsWellness reuses this layout and hides this view, so the view ID is shared by
        // both cards.
        TextView claimed = (TextView) mView.findViewById(R.id.goals_claimed);
        claimed.setText(DealsAdapter.getClaimedText(deal));
    }

    public View getView() {
        return mView;
    }
}
