// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook;

import android.content.Context;

/**
 * SDK set-up. There is no service to set up, so nothing is done.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
