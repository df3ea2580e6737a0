// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook.login;

/**
 * The outcome of a successful sign-in. No sign-in ever succeeds here.
 */
public class LoginResult {
}
