/*
 * Registers a new account through a profile form fragment. Once the fragment reports it has
 * loaded, the form is prefilled from the "user" Parcelable extra and, if present, the "social"
 * extra. The submit button turns the form into a User and sends it to UsersService.registerUser
 * while a progress dialog shows. Success returns RESULT_OK with the username and the typed
 * password. A failure goes to CallbackFailureChecker first, and if that does not handle it, an
 * alert shows the error message.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.DrarivioBaseFragment;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

/**
 * Registers a new user with the app's profile fields, filled from the "user" and "social" extras
 * when given, and returns the new "username" and "password" to the caller.
 */
public class RegistrationActivity extends DrarivioFragmentActivity {

    /**
     * Created in onCreate and read again by onRegister, so a submit only works after onCreate has
     * set it.
     */
    private ProfileBaseFragment mProfileFragment;

    /**
     * Carries no extras, so a caller that wants a prefilled form must add "user" and "social"
     * itself.
     */
    public static Intent buildIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = new Bundle();
        args.putString(EXTRA_ACTIVITY_TITLE, getString(R.string.create_account));
        // The title reaches the fragment through its arguments under EXTRA_ACTIVITY_TITLE, not
        // through the activity's own title.
        mProfileFragment = (ProfileBaseFragment) Fragment.instantiate(this, ProfileBaseFragment.class.getName(), args);
        // Prefilling waits for the fragment's loaded callback instead of running straight after
        // instantiate.
        mProfileFragment.setFragmentLoadedListener(new DrarivioBaseFragment.FragmentLoadedListener() {
            @Override
            public void OnFragmentLoaded(Fragment fragment) {
                mProfileFragment.fillInUser((User) getIntent().getParcelableExtra("user"));
                // The social type is set only when the extra is present; otherwise the fragment
                // keeps its own default.
                if (getIntent().hasExtra("social")) {
                    mProfileFragment.setSocialType((Drarivio.SocialType) getIntent().getSerializableExtra("social"));
                }
            }
        });
        setFragment(mProfileFragment);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_registration;
    }

    private void onRegister() {
        // If some of the data wasn't valid, the fields show their errors
        final User user = mProfileFragment.generateUser();
        // A null user stops here, before any dialog or request.
        if (user == null) {
            return;
        }
        // Read straight from the field so it can be returned in the result intent alongside the
        // username.
        final String password = mProfileFragment.getFieldString("password");

        // Indeterminate and blocking; both callbacks dismiss it before doing anything else.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Registering...", true);
        UsersService.registerUser(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                Intent data = new Intent();
                data.putExtra("username", user.getUsername());
                data.putExtra("password", password);
                // The "username" and "password" extras plus RESULT_OK are what the starting
                // activity receives.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                progressDialog.dismiss();
                // A false return means the checker did not deal with the error, so only then is
                // the generic alert shown.
                if (!CallbackFailureChecker.checkCommonFailures(RegistrationActivity.this, e)) {
                    new AlertDialog.Builder(RegistrationActivity.this)
                            .setTitle(R.string.registration_failure_title)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
