// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
