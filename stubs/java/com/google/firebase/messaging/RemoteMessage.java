// Stand-in for Firebase messaging and instance id: Google's push servers cannot be reached here; see README.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: who sent it and its data.
 */
public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
