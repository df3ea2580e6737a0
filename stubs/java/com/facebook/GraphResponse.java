// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a {@link GraphRequest}.
 */
public class GraphResponse {

    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
