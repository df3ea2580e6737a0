/*
 * Reuses the goal layout for wellness deals. The progress line is HTML from
 * DealsAdapter.getHtmlWellnessText, rendered with Html.fromHtml.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.sdk.entities.Deal;

/**
 * Shows a wellness deal's progress towards its targets.
 */
public class DealDetailsWellness {

    private final View mView;

    public DealDetailsWellness(Context context, LayoutInflater inflater, Deal deal) {
        mView = inflater.inflate(R.layout.deal_details_goal, null);

        TextView progress = (TextView) mView.findViewById(R.id.goal_progress);
        // Html.fromHtml turns the markup into styled text, so the helper's tags appear as
        // formatting rather than raw text.
        progress.setText(Html.fromHtml(DealsAdapter.getHtmlWellnessText(deal)));

        // Wellness deals have no claimed count here, so that line of the shared layout is hidden.
        mView.findViewById(R.id.goals_claimed).setVisibility(View.GONE);
    }

    public View getView() {
        return mView;
    }
}
