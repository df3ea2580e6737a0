// Stand-in for the Facebook SDK: no real sign-in service can be reached here; no profile fields are known; see README.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * A request for a user's profile. No profile service can be reached, so every request is answered,
 * on the main thread, with an empty object: no profile fields are known.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                    mCallback.onCompleted(new GraphResponse(new JSONObject()));
            }
        });
    }
}
