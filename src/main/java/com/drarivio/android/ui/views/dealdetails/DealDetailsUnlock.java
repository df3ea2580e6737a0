/*
 * Inflates the unlock card and forwards every tap on its button1 to the caller's UnlockListener.
 * The card does no unlocking itself; what happens next is decided in tryUnlock.
 */
package com.drarivio.android.ui.views.dealdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.drarivio.android.ui.R;

/**
 * Offers to unlock a reward that has not been unlocked yet.
 */
public class DealDetailsUnlock {

    private final View mView;

    public DealDetailsUnlock(Context context, LayoutInflater inflater, final UnlockListener listener) {
        mView = inflater.inflate(R.layout.deal_details_unlock, null);

        mView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called on every tap; repeated taps call the listener again.
                listener.tryUnlock();
            }
        });
    }

    public View getView() {
        return mView;
    }

    /**
     * Supplied by whoever creates the card.
     */
    public interface UnlockListener {
        void tryUnlock();
    }
}
