/*
 * Inflates the deal_details_code layout and shows deal.getCode() in its text1 view. The caller
 * takes the inflated view from getView and attaches it.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Deal;

/**
 * Shows the deal's code, to be given at the register.
 */
public class DealDetailsCode {

    private final View mView;

    public DealDetailsCode(Context context, LayoutInflater inflater, Deal deal) {
        mView = inflater.inflate(R.layout.deal_details_code, null);

        TextView code = (TextView) mView.findViewById(android.R.id.text1);
        // The code is shown exactly as stored on the deal.
        code.setText(deal.getCode());
    }

    public View getView() {
        return mView;
    }
}
