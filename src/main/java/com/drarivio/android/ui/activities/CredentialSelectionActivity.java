/*
 * Asks the user for a client code and uses it to open that client's account. A blank code is
 * rejected with a dialog. Otherwise the current user is cleared, the code is set, and an
 * authentication call runs under a progress dialog. On success the application reloads its
 * settings, and once they arrive LoginActivity starts with the code and this screen's extras. Each
 * callback unregisters itself and dismisses the dialog, and does nothing further if no dialog is
 * held.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.StatusCodeException;

public class CredentialSelectionActivity extends DrarivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Enter an Account");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credential_selection);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Both the submit button and the keyboard Done action read this field, so they share one
        // validation path.
        final EditText editText = (EditText) findViewById(android.R.id.input);

        // add onclick()
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(editText.getText().toString());
            }
        });

        // add when "done" is hit from the keyboard
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is consumed; other editor actions return false so the default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit(editText.getText().toString());
                    return true;
                }

                return false;
            }
        });
    }

    public void onSubmit(final String clientCode) {
        // Whitespace-only input is treated as missing, so no SDK state changes.
        if (clientCode.trim().isEmpty()) { // validate client code
            new AlertDialog.Builder(this).setTitle("Missing Client Code").setMessage("Please enter your client code and try again.").setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        // Any previous user is cleared before the new code is set, so authentication runs for the
        // new client only.
        Drarivio.clearUser();
        Drarivio.setClientCode(clientCode); // setup client code
        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Loading account...", true)); // start progress dialog

        // authenticate to Drarivio servers.
        AuthenticationService.authenticate(false, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // load settings, and continue
                loadSettings(clientCode);
            }

            @Override
            public void onFailure(Throwable t) {
                // No progress dialog means the result is dropped, so no error dialog appears.
                if (getProgressDialog() == null)
                    return;
                getProgressDialog().dismiss();

                // An INVALID_USER status means the code itself was rejected; any other failure
                // shows its localized message.
                if (t instanceof StatusCodeException && ((StatusCodeException) t).getStatus().getStatusType() == Status.StatusType.INVALID_USER) {
                    // invalid client code
                    new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle("Invalid client code").setMessage("Unable to continue at this time.  Please check your client code and try again.").setPositiveButton(android.R.string.ok, null).show();
                } else {
                    new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle("Error").setMessage("An error occurred: " + t.getLocalizedMessage()).setPositiveButton(android.R.string.ok, null).show();

                }
            }
        });
    }

    /**
     * The load starts before the listener is registered, which is safe because setSettingsListener
     * replays a result that is already stored. The listener clears itself on either outcome, so it
     * is called once and the application no longer holds this activity.
     */
    private void loadSettings(final String clientCode) {
        ((DrarivioApplication) getApplication()).loadSettings();
        ((DrarivioApplication) getApplication()).setSettingsListener(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ((DrarivioApplication) getApplication()).setSettingsListener(null);
                if (getProgressDialog() == null)
                    return;
                getProgressDialog().dismiss();

                // continue to the next screen
                Intent intent = LoginActivity.buildIntent(CredentialSelectionActivity.this, clientCode);
                // Extras from the intent that opened this screen are forwarded to the login
                // screen.
                intent.putExtras(getIntent());
                startActivity(intent);
            }

            @Override
            public void onFailure(Throwable t) {
                ((DrarivioApplication) getApplication()).setSettingsListener(null);
                if (getProgressDialog() == null)
                    return;
                getProgressDialog().dismiss();

                // Common failures are handled by the checker; only unhandled ones reach this
                // dialog, and dismissing it ends the process.
                if (!CallbackFailureChecker.checkCommonFailures(CredentialSelectionActivity.this, t)) {
                    try {
                        // Any exception while building or showing the dialog is ignored.
                        new AlertDialog.Builder(CredentialSelectionActivity.this).setTitle(R.string.error_no_internet_title).setMessage("We are having a problem connecting to the server.  Please try again later.\n" + t.toString()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // exit the application
                                System.exit(0);
                            }
                        }).show();
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

}
