/*
 * Lists Deal entries. For each row, decorateView loads the image, title and description, then
 * picks one of three progress displays from the deal's goal and wellness flags. The static text
 * builders are public so other screens can reuse the same wording. The adapter registers itself as
 * click listener, so tapping a row opens DealDetails with the deal as an extra.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.sdk.entities.Deal;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DealsAdapter extends DrarivioArrayAdapter<Deal> implements DrarivioArrayAdapter.AdapterClickListener<Deal> {

    public DealsAdapter(Context context, int textViewResourceId, List<Deal> objects) {
        super(context, textViewResourceId, objects);
        setClickListener(this);
    }

    public DealsAdapter(Context context, List<Deal> objects) {
        this(context, R.layout.adapter_deal, objects);
        setClickListener(this);
    }

    @Override
    protected void decorateView(View view, final Deal deal) {

        // Load the deal's image
        ImageView image = (ImageView)view.findViewById(android.R.id.icon);
        // Falls back to the bundled drawable when the URL is null or empty, which also replaces
        // any image left in a reused row.
        if (deal.getImage().getUrl() != null && deal.getImage().getUrl().length() > 0) {
        	ImageLoader.getInstance().displayImage(deal.getImage().getUrl(), image);
        } else {
        	image.setImageResource(R.drawable.reward_image);
        }

        TextView title = (TextView)view.findViewById(android.R.id.title);
        title.setText(deal.getName());

        TextView info = (TextView)view.findViewById(android.R.id.text1);
        info.setText(deal.getDescription());

        TextView goalInfo = (TextView)view.findViewById(R.id.goal_progress);
        TextView claimedInfo = (TextView)view.findViewById(R.id.goals_claimed);
        // Goal deals show progress and remaining claims, wellness deals show only coloured HTML
        // progress, and other deals hide both lines. Visibility is set in every branch because
        // rows are reused.
        if (deal.isGoalEnabled()) {
            goalInfo.setVisibility(View.VISIBLE);
            claimedInfo.setVisibility(View.VISIBLE);
            goalInfo.setText(getProgressText(deal));
            claimedInfo.setText(getClaimedText(deal));
        }
        else if (deal.isWellnessEnabled()) {
            goalInfo.setVisibility(View.VISIBLE);
            claimedInfo.setVisibility(View.GONE);
            goalInfo.setText(Html.fromHtml(getHtmlWellnessText(deal)));
        }
        else {
            goalInfo.setVisibility(View.GONE);
            claimedInfo.setVisibility(View.GONE);
        }

        // Shows the description when it has non-blank text or the deal is not goal-based, so it is
        // hidden only for goal deals with a blank or null description.
        if ((deal.getDescription() != null && !deal.getDescription().trim().isEmpty()) || !deal.isGoalEnabled())
            info.setVisibility(View.VISIBLE);
        else
            info.setVisibility(View.GONE);
    }

    /**
     * Uses count wording when a target quantity is set, otherwise amount wording with values
     * divided by 100; for example 1250 and 5000 give "Spent $12.50 out of $50.00".
     */
    public static String getProgressText(Deal deal) {
        if (deal.getTargetGoalQuantity() > 0) {
            return String.format("Bought %d out of %d", deal.getCurrentGoalQuantity(), deal.getTargetGoalQuantity());
        } else {
            return String.format("Spent $%1.2f out of $%1.2f", deal.getCurrentGoalAmount()/100f, deal.getTargetGoalAmount()/100f);
        }
    }

    public static CharSequence getClaimedText(Deal deal) {

        // A maximum of zero gives empty text. Otherwise remaining is maximum minus total met: 10
        // and 7 give "3 Available", and exactly 0 gives the red sold-out markup.
        if (deal.getMaximumMetGoals() == 0){
            return "";
        } else {
            int avail = deal.getMaximumMetGoals() - deal.getTotalMetGoals();
            if (avail == 0) {
                return Html.fromHtml("<font color='red'><b>Sold Out!</b></fond>");
            }
            else {
                return String.format("%d Available", avail);
            }

        }
    }

    /**
     * Appends a green segment and a yellow segment, each only when its target is positive, so the
     * text is empty when neither target is set.
     */
    public static String getHtmlWellnessText(Deal deal) {
        String text = "";

        if (deal.getTargetGoalQuantity() > 0) {
            text += String.format("<font color=\"#00A977\">Green: %d/%d</font> ", deal.getCurrentGoalQuantity(), deal.getTargetGoalQuantity());
        }
        if (deal.getTargetGoalQuantity2() > 0) {
            text += String.format("<font color=\"#EEC900\">Yellow: %d/%d</font>", deal.getCurrentGoalQuantity2(), deal.getTargetGoalQuantity2());
        }

        return text;
    }


	@Override
	public void onItemClick(View view, Deal deal) {
        Intent nextActivity = new Intent(mContext, DealDetails.class);
    	nextActivity.putExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL", deal);
    	mContext.startActivity(nextActivity);
    }

}
