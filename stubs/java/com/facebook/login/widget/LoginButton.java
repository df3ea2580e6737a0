// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook.login.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * The sign-in button. No account can be reached, so a click reports an error to the registered callback.
 */
public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
        setText("Log in with Facebook");
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onError(new FacebookException("Facebook sign-in is not available"));
            }
        });
    }
}
