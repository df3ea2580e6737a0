// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook.login;

/**
 * The outcome of a successful sign-in; its token is {@link com.facebook.AccessToken#getCurrentAccessToken()}.
 */
public class LoginResult {
}
