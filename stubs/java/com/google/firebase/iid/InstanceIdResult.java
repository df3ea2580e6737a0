// Stand-in for Firebase messaging and instance id: Google's push servers cannot be reached here; see README.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
