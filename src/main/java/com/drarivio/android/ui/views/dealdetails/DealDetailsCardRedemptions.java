package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;

import com.drarivio.android.ui.R;

/**
 * Tells the user that the reward is redeemed with their card each time they use it.
 */
public class DealDetailsCardRedemptions extends DealDetailsCardRedemption {

    public DealDetailsCardRedemptions(Context context, LayoutInflater inflater) {
        super(inflater, R.string.card_redemptions_message);
    }
}
