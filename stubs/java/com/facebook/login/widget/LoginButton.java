// Stand-in for the Facebook SDK: no real sign-in service can be reached here; a click signs in this device's one account; see README.
package com.facebook.login.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.UUID;

/**
 * The sign-in button. A click signs in the one Facebook account of this device: its user id is made once and kept
 * while the process lives, each sign-in gets a new token, and the registered callback hears of the success.
 */
public class LoginButton extends Button {

    private static final String USER_ID = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

    public LoginButton(Context context) {
        super(context);
        setText("Log in with Facebook");
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), USER_ID));
                callback.onSuccess(new LoginResult());
            }
        });
    }
}
