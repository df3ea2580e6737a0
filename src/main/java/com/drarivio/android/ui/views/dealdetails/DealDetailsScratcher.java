package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.Scratcher;
import com.drarivio.sdk.entities.Deal;

/**
 * A scratcher hiding the deal's code: scratching it redeems the deal through the listener,
 * and the time left to show the code is counted down beneath it.
 */
public class DealDetailsScratcher {

    private final Context mContext;
    private final View mView;
    private final TextView mTimeLeft;

    public DealDetailsScratcher(Context context, LayoutInflater inflater, Scratcher.ScratcherListener listener, Deal deal) {
        mContext = context;
        mView = inflater.inflate(R.layout.deal_details_scratcher, null);

        Scratcher scratcher = (Scratcher) mView.findViewById(R.id.scratcher);
        scratcher.setContentText(deal.getCode());
        scratcher.setScratcherListener(listener);

        mTimeLeft = (TextView) mView.findViewById(android.R.id.text1);
        mTimeLeft.setVisibility(View.GONE);
    }

    public View getView() {
        return mView;
    }

    /**
     * Shows the time left, in seconds.
     */
    public void setTimeLeft(int seconds) {
        mTimeLeft.setVisibility(View.VISIBLE);
        mTimeLeft.setText(mContext.getString(R.string.deal_time_left, seconds / 60, seconds % 60));
    }
}
