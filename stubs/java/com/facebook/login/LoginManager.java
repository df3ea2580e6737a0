// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sign out: forget the current token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
