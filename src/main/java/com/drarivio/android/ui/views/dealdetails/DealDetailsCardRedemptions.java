package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/**
 * Tells the user that the reward is redeemed with their card each time they use it.
 */
public class DealDetailsCardRedemptions {

    private final View mView;

    public DealDetailsCardRedemptions(Context context, LayoutInflater inflater) {
        mView = inflater.inflate(R.layout.deal_details_card_redemption, null);

        TextView message = (TextView) mView.findViewById(android.R.id.text1);
        message.setText(R.string.card_redemptions_message);
    }

    public View getView() {
        return mView;
    }
}
