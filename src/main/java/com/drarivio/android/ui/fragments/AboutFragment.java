/*
 * Builds the about screen: an optional web link read from the SDK settings, the app's version
 * name, and three tappable text lines. Each tap pushes 1, 2 or 3 onto a rolling list of recent
 * taps. Only a tap on the second line compares that list with KEY_CODE and opens
 * ServiceSettingsActivity on a match.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.ServiceSettingsActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.utils.Version;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutFragment extends DrarivioBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("About");
        super.onCreate(savedInstanceState);
    }

    // Tapping the lines in this order (the last taps made) opens the service settings
    private static final List<Integer> KEY_CODE = Arrays.asList(new Integer[] {1, 2, 2, 1, 2});

    /**
     * Holds at most KEY_CODE.size() entries, oldest first, and lives as long as the fragment
     * instance, so taps made before the view is recreated still count.
     */
    private List<Integer> mKeyCombo = new ArrayList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use the Inflater to create the view here in order to use our own custom layout
        View view = inflater.inflate(R.layout.fragment_about, null);

        TextView link = (TextView)view.findViewById(R.id.link);

        // Without an aboutPageLinkName setting the link's parent row is hidden. Otherwise a tap
        // opens aboutPageLinkUrl in WebViewActivity, or the built-in default URL when that key is
        // absent.
        String linkName = Drarivio.getSettings().getString("aboutPageLinkName", null);
        if (linkName != null) {
            link.setText(linkName);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.setData(Uri.parse(Drarivio.getSettings().getString("aboutPageLinkUrl", "http://www.vendor.example")));
                    startActivity(intent);
                }
            });
        } else {
            ((View)link.getParent()).setVisibility(View.GONE);
        }

        TextView versionName = (TextView)view.findViewById(R.id.version_name);
        versionName.setText(Version.current(getContext()).getName());

        view.findViewById(R.id.line1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mKeyCombo.add(1);
                if (mKeyCombo.size() > KEY_CODE.size())
                    mKeyCombo.remove(0);
            }
        });

        view.findViewById(R.id.line2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mKeyCombo.add(2);
                if (mKeyCombo.size() > KEY_CODE.size())
                    mKeyCombo.remove(0);
                // List.equals compares element by element, so after taps 3,1,2,2,1,2 the leading 3
                // has been shifted out and [1,2,2,1,2] matches.
                if (mKeyCombo.equals(KEY_CODE))
                {
                    Intent intent = new Intent(getActivity(), ServiceSettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.line3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // KEY_CODE holds no 3, so this tap only breaks a sequence in progress until it is
                // shifted out five taps later.
                mKeyCombo.add(3);
                if (mKeyCombo.size() > KEY_CODE.size())
                    mKeyCombo.remove(0);
            }
        });

        return view;
    }
}
