// Stand-in for Fabric: its crash-reporting service cannot be reached here; records nothing; see README.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Start the given kits. There is no service to start them against, so nothing is done.
     */
    public static void with(Context context, Kit... kits) {
    }
}
