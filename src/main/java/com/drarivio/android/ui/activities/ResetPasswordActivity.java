/*
 * Requests a password reset for a username. The field is prefilled with the current username
 * unless the user is anonymous. The submit button trims the field, rejects an empty value with a
 * field error, and otherwise calls UsersService.resetPassword while a progress dialog shows. On
 * success a confirmation dialog appears, and its OK button closes the activity. On failure the
 * error goes to CallbackFailureChecker, and any error it leaves unhandled is shown in an alert
 * while the activity stays open for another try.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

/**
 * Asks the server to reset the password of a username and shows its answer.
 */
public class ResetPasswordActivity extends DrarivioBaseActivity {

    private EditText mUsernameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Reset Password");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mUsernameText = (EditText) findViewById(R.id.username);
        // Anonymous users start with an empty field.
        if (!UsersService.isUserAnonymous(this)) {
            mUsernameText.setText(Drarivio.getUsername());
        }

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPassword();
            }
        });
    }

    private void onResetPassword() {
        // Trimming makes a field holding only spaces, such as "   ", count as empty.
        String username = mUsernameText.getText().toString().trim();
        if (username.equals("")) {
            // The error is shown on the field itself, and no request is sent.
            mUsernameText.setError(getResources().getString(R.string.enter_username));
            return;
        }

        // Indeterminate; each callback dismisses it first.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Resetting password...", true);
        UsersService.resetPassword(username, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                new AlertDialog.Builder(ResetPasswordActivity.this)
                        .setTitle(R.string.reset_password)
                        .setMessage(R.string.reset_password_sent)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The activity closes only after the user acknowledges the
                                // confirmation.
                                finish();
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(Throwable e) {
                progressDialog.dismiss();
                // The failure path never calls finish, so the user can correct the username and
                // submit again.
                if (!CallbackFailureChecker.checkCommonFailures(ResetPasswordActivity.this, e)) {
                    new AlertDialog.Builder(ResetPasswordActivity.this)
                            .setTitle(R.string.reset_password)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
