/*
 * Inflates the card-redemption layout and puts a message string into its text1 view. The protected
 * constructor lets subclasses reuse the layout with a different message. getView returns the
 * inflated view for the caller to attach.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/**
 * Tells the user that the reward is redeemed with their card.
 */
public class DealDetailsCardRedemption {

    private final View mView;

    public DealDetailsCardRedemption(Context context, LayoutInflater inflater) {
        // Uses the default card_redemption_message string.
        this(inflater, R.string.card_redemption_message);
    }

    protected DealDetailsCardRedemption(LayoutInflater inflater, int messageId) {
        // Inflated without a parent, so the caller attaches the view where it is needed.
        mView = inflater.inflate(R.layout.deal_details_card_redemption, null);

        TextView message = (TextView) mView.findViewById(android.R.id.text1);
        message.setText(messageId);
    }

    public View getView() {
        return mView;
    }
}
