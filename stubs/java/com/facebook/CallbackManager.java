// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the sign-in flow. No sign-in activity is ever started here,
 * so no result is ever handled.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
