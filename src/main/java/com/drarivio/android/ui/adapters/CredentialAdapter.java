/*
 * Shows a list of Credential entries, one row per item. The base adapter inflates the row layout
 * and calls decorateView, which fills only the title with the credential's company name. No click
 * listener is ever registered, so rows do nothing when tapped.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Credential;

import java.util.List;

public class CredentialAdapter extends DrarivioArrayAdapter<Credential> {

    public CredentialAdapter(Context context, int textViewResourceId, List<Credential> objects) {
        super(context, textViewResourceId, objects);
    }

    public CredentialAdapter(Context context, List<Credential> objects) {
        this(context, R.layout.adapter_credential, objects);
    }

    @Override
    protected void decorateView(View view, Credential object) {
        TextView title = (TextView)view.findViewById(android.R.id.title);
        title.setText(object.getCompanyName());
    }
}
