/*
 * Signs a user in through the SDK's users service, then opens whatever screen the application's
 * onLoggedIn returns and closes itself. onCreate configures the form from resource booleans and
 * server settings. Typed credentials, the skip button and returns from registration all pass
 * through onLogin, while a Facebook sign-in of an existing account goes straight to
 * onLoginSuccess. When launched with EXTRA_DELETE_ANONYMOUS_USER, the anonymous session's token is
 * saved in previousToken at creation. That token is used to delete the anonymous account after a
 * successful login, and the anonymous user is restored if the user backs out.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.SettingsService;
import com.drarivio.sdk.services.StatusCodeException;
import com.drarivio.sdk.services.UsersService;

import java.io.File;
import java.io.FileInputStream;

/**
 * A login screen that offers login via username/password, an optional client code,
 * Facebook sign in, or an anonymous skip.
 */
public class LoginActivity extends DrarivioBaseActivity implements TextView.OnEditorActionListener {
    /**
     * Only presence matters: onCreate calls hasExtra, so any value shows the toolbar, and only if
     * the layout has one.
     */
    public static final String EXTRA_SHOW_TOOLBAR = "EXTRA_SHOW_TOOLBAR";
    /**
     * Only presence matters. It marks a login that replaces an anonymous session, and onCreate,
     * onBackPressed and onLoginSuccess each check it.
     */
    public static final String EXTRA_DELETE_ANONYMOUS_USER = "EXTRA_DELETE_ANONYMOUS_USER";
    /**
     * When present, onLogin takes the client code from this extra instead of the client code
     * field.
     */
    public static final String EXTRA_CLIENT_CODE = "EXTRA_CLIENT_CODE";

    EditText mUsernameText, mPasswordText, mClientCodeText;
    /**
     * Both request codes make onActivityResult log in with the returned credentials;
     * REGISTER_FACEBOOK_REQUEST makes that login use social type FACEBOOK.
     */
    protected static final int REGISTER_REQUEST = 0, REGISTER_FACEBOOK_REQUEST = 1;

    /**
     * Passes no client code, so the call can route to the credential selection screen.
     */
    public static Intent buildIntent(Context context) {
        return buildIntent(context, null);
    }
    /**
     * Returns CredentialSelectionActivity only when both client-code resource flags are true and
     * clientCode is null. Otherwise it loads the login class named by the login_class_fqn string
     * by reflection. Example: both flags true with clientCode "abc" gives the login class with
     * EXTRA_CLIENT_CODE set to "abc".
     */
    public static Intent buildIntent(Context context, String clientCode) {
        if (context.getResources().getBoolean(R.bool.drarivio_login_use_client_code) && context.getResources().getBoolean(R.bool.drarivio_login_show_client_code_accounts) && clientCode == null) {
            return new Intent(context, CredentialSelectionActivity.class);
        } else {
            Intent intent;
            try {
                Class<?> loginClass = Class.forName(context.getString(R.string.login_class_fqn));
                intent = new Intent(context, loginClass);
                if (clientCode != null) {
                    intent.putExtra(EXTRA_CLIENT_CODE, clientCode);
                }
                return intent;
            } catch (Exception e) {
                // Any lookup or intent failure is rethrown unchecked, so a bad login_class_fqn
                // fails as soon as the intent is built.
                throw new RuntimeException("Unable to load login class", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the name is already in place before any base-class setup
        // runs.
        setPageName("Login");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The toolbar becomes the action bar only when EXTRA_SHOW_TOOLBAR is present; otherwise it
        // is hidden. Layouts without a toolbar skip both steps.
        if (findViewById(R.id.toolbar) != null) {
            if (getIntent().hasExtra(EXTRA_SHOW_TOOLBAR)) {
                setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            } else {
                findViewById(R.id.toolbar).setVisibility(View.GONE);
            }
        }

        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER)) {
            // Captures the anonymous user's token before onLogin replaces the session user.
            // onLoginSuccess needs this token to delete the anonymous account.
            previousToken = Drarivio.getToken().getToken();
        }

        mUsernameText = (EditText) findViewById(R.id.username);
        mPasswordText = (EditText) findViewById(R.id.password);
        mClientCodeText = (EditText) findViewById(R.id.client_code);

        // Load a sponsor image from the cache dir into the logo location, if one is there.
        ImageView sponsorImage = (ImageView) findViewById(R.id.sponsor_image);
        if (sponsorImage != null) {
            try {
                // A missing or unreadable cache file throws, which hides the image view instead of
                // leaving an empty logo area.
                File cacheFile = new File(getCacheDir(), "SponsorImage");
                FileInputStream cacheStream = new FileInputStream(cacheFile);
                sponsorImage.setImageBitmap(BitmapFactory.decodeStream(cacheStream));
                cacheStream.close();
            } catch (Exception ex) {
                sponsorImage.setVisibility(View.GONE);
                Log.d("LoginActivity", "Unable to load SponsorImage from cache.", ex);
            }
        }

        // Email mode changes the hint, keyboard type and label together. The placeholder settings
        // below run afterwards, so they can still override the hint.
        if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false)) {
            mUsernameText.setHint(R.string.email);
            mUsernameText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            ((TextView)findViewById(R.id.lbl_username)).setText(R.string.email);
        }

        if (Drarivio.getSettings().hasKey("loginPlaceholderText")) {
            mUsernameText.setHint(Drarivio.getSettings().getString("loginPlaceholderText", ""));
        }
        if (Drarivio.getSettings().hasKey("passwordPlaceholderText")) {
            mPasswordText.setHint(Drarivio.getSettings().getString("passwordPlaceholderText", ""));
        }

        // The GO action is attached to whichever field is last. That is the client code field when
        // codes are typed on this screen; otherwise the client code row is hidden and the password
        // field gets GO. With show_client_code_accounts set, the code arrives from the selection
        // screen in EXTRA_CLIENT_CODE.
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code) && !getResources().getBoolean(R.bool.drarivio_login_show_client_code_accounts)) {
            mClientCodeText.setOnEditorActionListener(this);
            mClientCodeText.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            findViewById(R.id.login_client_code).setVisibility(View.GONE);
            mPasswordText.setOnEditorActionListener(this);
            mPasswordText.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        // Set up the login form.
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain credential login, not the follow-up to a registration.
                onLogin(Drarivio.SocialType.NONE, false);
            }
        });

        TextView registerButton = (TextView) findViewById(android.R.id.button2);
        // Hidden when either the resource forbids registration or the server setting
        // registrationEnabled is false. A missing setting counts as enabled.
        if (!getResources().getBoolean(R.bool.drarivio_login_can_register) || !Drarivio.getSettings().getBoolean("registrationEnabled", true)) {
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegister();
                }
            });
            // The layout's own label is kept unless the registrationName setting exists.
            if (Drarivio.getSettings().hasKey("registrationName")) {
                registerButton.setText(Drarivio.getSettings().getString("registrationName", "Create Account"));
            }
        }

        TextView resetPasswordView = (TextView) findViewById(R.id.reset_password);
        if (resetPasswordView != null) {
            resetPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openResetPassword();
                }
            });
            if (Drarivio.getSettings().hasKey("resetPasswordName")) {
                resetPasswordView.setText(Drarivio.getSettings().getString("resetPasswordName", "Reset Password"));
            }
        }

        View skipView = findViewById(android.R.id.button3);
        if (skipView != null) {
            // Guest access is controlled only by the resource flag; it is not read from server
            // settings.
            if (getResources().getBoolean(R.bool.drarivio_login_can_skip)) {
                skipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSkip();
                    }
                });
            } else {
                skipView.setVisibility(View.GONE);
            }
        }

        View faqs = findViewById(R.id.faqs);
        if (faqs != null) {
            // The link is shown only when its URL setting exists, so the click handler never opens
            // an empty URL.
            if (Drarivio.getSettings().hasKey("faqUrl")) {
                faqs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
                        i.setData(Uri.parse(Drarivio.getSettings().getString("faqUrl", "")));
                        i.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.faq_link_title));
                        startActivity(i);
                    }
                });
            } else {
                faqs.setVisibility(View.GONE);
            }
        }

        View terms = findViewById(R.id.terms);
        if (terms != null) {
            if (Drarivio.getSettings().hasKey("termsOfServiceUrl")) {
                terms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
                        i.setData(Uri.parse(Drarivio.getSettings().getString("termsOfServiceUrl", "")));
                        i.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.terms_link_title));
                        startActivity(i);
                    }
                });
            } else {
                terms.setVisibility(View.GONE);
            }
        }

        View forgotUsername = findViewById(R.id.forgot_username);
        if (forgotUsername != null) {
            forgotUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onForgotUsername();
                }
            });
        }

        // Add a Facebook login button when a Facebook app id is configured.
        if (Drarivio.getSettings().hasKey("facebookAppId")) {
            // When facebookAppId is set, the layout must contain facebook_login_holder; the button
            // is created in code and centred inside it.
            final ViewGroup facebookLoginButtonHolder = (ViewGroup)findViewById(R.id.facebook_login_holder);
            LoginButton loginButton = new LoginButton(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            facebookLoginButtonHolder.addView(loginButton, layoutParams);

            // Log out of any existing Facebook session.
            if (AccessToken.getCurrentAccessToken() != null) {
                // Ends any Facebook session left from before, so the button always starts a fresh
                // sign-in.
                LoginManager.getInstance().logOut();
            }

            // Results reach this callback only because onActivityResult forwards every result to
            // the same application-wide callback manager.
            loginButton.registerCallback(((DrarivioApplication)getApplication()).getCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Requests the signed-in user's own Graph node with no extra parameters. The
                    // profile fields read below come from its JSON.
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), AccessToken.getCurrentAccessToken().getUserId(), null, HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    // The profile request failed: no profile, no sign-in
                                    if (response.getJSONObject() == null) return;

                                    // optString returns an empty string for a missing field, so
                                    // absent names or email become "" rather than null.
                                    final String first_name = response.getJSONObject().optString("first_name");
                                    final String last_name = response.getJSONObject().optString("last_name");
                                    final String full_name = response.getJSONObject().optString("name");
                                    final String email = response.getJSONObject().optString("email");
                                    // Only the exact strings "male" and "female" map to a gender;
                                    // any other value, or a missing one, maps to UNDECLARED.
                                    final User.GenderType genderType =
                                                    "male".equals(response.getJSONObject().optString("gender")) ?
                                                    User.GenderType.MALE :
                                                    "female".equals(response.getJSONObject().optString("gender")) ?
                                                    User.GenderType.FEMALE :
                                                    User.GenderType.UNDECLARED;

                                    // Builds an account name from the Facebook id and display
                                    // name. Example: id 123 with name Ann Lee gives
                                    // "FACEBOOK.123.Ann Lee". The same name is used to look up the
                                    // account and, if that fails, to register it.
                                    final String username = "FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + full_name;
                                    final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this,
                                            "Please wait...", "Logging in...", true);
                                    // The session user is set before getUser, which is the same
                                    // order onLogin uses.
                                    Drarivio.setUser(username, "", Drarivio.SocialType.FACEBOOK, false);
                                    UsersService.getUser(username, new Callback<User>() {
                                        @Override
                                        public void onSuccess(User user) {
                                            progressDialog.dismiss();
                                            // The account already exists, so login continues as a
                                            // normal sign-in, not a registration.
                                            onLoginSuccess(false);
                                        }

                                        @Override
                                        public void onFailure(Throwable e) {
                                            // Any lookup failure is treated as "no account yet".
                                            // The session is cleared and registration opens
                                            // prefilled from the profile. Using
                                            // REGISTER_FACEBOOK_REQUEST makes the returned login
                                            // use the FACEBOOK type.
                                            progressDialog.dismiss();
                                            Drarivio.clearUser();
                                            final User regUser = new UserBuilder()
                                                    .setUsername(username)
                                                    .setPassword("")
                                                    .setEmail(email)
                                                    .setFirstName((first_name))
                                                    .setLastName(last_name)
                                                    .setGender(genderType)
                                                    .build();
                                            Intent i = RegistrationActivity.buildIntent(LoginActivity.this);
                                            i.putExtra("user", regUser);
                                            i.putExtra("social", Drarivio.SocialType.FACEBOOK);
                                            startActivityForResult(i, REGISTER_FACEBOOK_REQUEST);
                                        }
                                    });
                                }
                            });
                    // Runs asynchronously; onCompleted is called later, once the response arrives.
                    request.executeAsync();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });
        }
    }

    // Switch back to the anonymous user when leaving without logging in.
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first. The anonymous user is then restored only if this screen
        // was replacing one and the current user is not already anonymous. getUser is given a null
        // callback, so its result is not handled here.
        super.onBackPressed();
        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER) && !UsersService.isUserAnonymous(this)) {
            Drarivio.setUser(UsersService.getAnonymousUserId(this), "", Drarivio.SocialType.NONE, true);
            UsersService.getUser(Drarivio.getUsername(), null);
        }
    }

    /**
     * Lets subclasses prefill the username field.
     */
    protected void setUsername(String username) {
        mUsernameText.setText(username);
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Returning false still lets the editor run its default handling for the action.
        if (id == EditorInfo.IME_ACTION_GO) {
            onLogin(Drarivio.SocialType.NONE, false);
        }
        return false;
    }

    /**
     * Stays null unless the activity was started with EXTRA_DELETE_ANONYMOUS_USER.
     */
    private String previousToken;
    /**
     * The username and client code are trimmed, but the password is used exactly as typed. The
     * registration flag is passed through to onLoginSuccess and then to the application's
     * onLoggedIn.
     */
    private void onLogin(Drarivio.SocialType social, final boolean registration) {
        final String username = mUsernameText.getText().toString().trim();
        final String password = mPasswordText.getText().toString();
        String client;
        if (getIntent().hasExtra(EXTRA_CLIENT_CODE)) {
            client = getIntent().getStringExtra(EXTRA_CLIENT_CODE);
        } else {
            client = mClientCodeText.getText().toString().trim();
        }

        // Check for a valid username.
        if (username.equals("")) {
            mUsernameText.setError(getResources().getString(R.string.enter_username));
            return;
        }

        // Check for a valid password.
        if (password.equals("") && !username.equals(UsersService.getAnonymousUserId(this))) {
            if (social == Drarivio.SocialType.FACEBOOK) {
                // Facebook logins have no password.
            } else {
                mPasswordText.setError(getResources().getString(R.string.enter_password));
                return;
            }
        }

        // Check for a valid clientcode, if configured.
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code) && client.equals("")) {
            mClientCodeText.setError(getResources().getString(R.string.enter_client_code));
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                "Please wait...", "Logging in...", true);
        // The fourth argument is true for every social type except FACEBOOK. The client code is
        // stored only when client codes are enabled.
        Drarivio.setUser(username, password, social, social != Drarivio.SocialType.FACEBOOK);
        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)) {
            Drarivio.setClientCode(client);
        }

        UsersService.getUser(username, new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                // Results that arrive after the dialog has gone are ignored, so only a callback
                // received while the spinner is still showing can act.
                if (!progressDialog.isShowing()) return;

                progressDialog.dismiss();
                // Success counts only if the session username still equals the trimmed username
                // typed here; anything else takes the failure path.
                if (username.equals((Drarivio.getUsername()))) {
                    onLoginSuccess(registration);
                } else {
                    loginFailure();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (!progressDialog.isShowing()) return;

                progressDialog.dismiss();
                // checkCommonFailures returns true when it has already handled the error; only
                // unhandled errors show the login-failure dialog.
                if(!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, e)) {
                    loginFailure();
                }
            }
        });
    }

    /**
     * The failure dialog also gives a shortcut to reset the password through the same route as the
     * reset link.
     */
    private void loginFailure() {
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(R.string.log_in_failure_title)
                .setMessage(R.string.log_in_failure_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openResetPassword();
                    }
                })
                .show();
    }

    /**
     * Empty hook that the forgot_username view calls when it exists; subclasses override it to add
     * behaviour.
     */
    protected void onForgotUsername() {

    }

    /**
     * A resetPasswordUrl setting opens that page in the web view; otherwise the native reset
     * screen opens. All launch extras, such as the client code, are copied to the new intent.
     */
    private void openResetPassword() {
        Intent i;
        if (Drarivio.getSettings().hasKey("resetPasswordUrl")) {
            i = new Intent(LoginActivity.this, WebViewActivity.class);
            i.setData(Uri.parse(Drarivio.getSettings().getString("resetPasswordUrl", "")));
        } else {
            i = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            i.putExtras(getIntent());
        }

        startActivity(i);
    }

    protected void onRegister() {
        // Web registration is started without a request code, so no result returns and no
        // automatic login follows. The native screen returns through REGISTER_REQUEST.
        if (Drarivio.getSettings().hasKey("registrationUrl")) {
            Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
            i.setData(Uri.parse(Drarivio.getSettings().getString("registrationUrl", "")));
            startActivity(i);
        } else {
            startActivityForResult(RegistrationActivity.buildIntent(this), REGISTER_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded first, so the Facebook login button receives its own activity
        // results.
        if (((DrarivioApplication)getApplication()).getCallbackManager() != null) {
            ((DrarivioApplication) getApplication()).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }

        // A successful registration returns credentials in data. They fill the form, and onLogin
        // runs with registration true.
        if (resultCode == RESULT_OK && (requestCode == REGISTER_REQUEST || requestCode == REGISTER_FACEBOOK_REQUEST)) {
            mUsernameText.setText(data.getStringExtra("username"));
            mPasswordText.setText(data.getStringExtra("password"));
            onLogin(requestCode == REGISTER_REQUEST ? Drarivio.SocialType.NONE : Drarivio.SocialType.FACEBOOK, true);
        }
    }

    /**
     * Guest access registers the device's anonymous id with an empty password, then logs in
     * through onLogin. onLogin's anonymous-id rule lets the empty password through.
     */
    private void onSkip() {
        // Show a progress spinner, and kick off a background task to
        // perform the user registration attempt.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                "Please wait...", "Logging in...", true);
        final String uniqueId = UsersService.getAnonymousUserId(this);
        UsersService.registerUser(new UserBuilder(uniqueId, "").build(), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressDialog.dismiss();
                mUsernameText.setText(uniqueId);
                mPasswordText.setText("");
                onLogin(Drarivio.SocialType.NONE, false);
            }

            @Override
            public void onFailure(Throwable e) {
                progressDialog.dismiss();
                if (e instanceof StatusCodeException) {
                    StatusCodeException sce = (StatusCodeException) e;
                    // A USER_ALREADY_EXISTS status means the anonymous account is already
                    // registered, so login continues exactly as on success.
                    if (sce.getStatus() != null && sce.getStatus().getStatusType() == Status.StatusType.USER_ALREADY_EXISTS) {
                        mUsernameText.setText(uniqueId);
                        mPasswordText.setText("");
                        onLogin(Drarivio.SocialType.NONE, false);
                        return;
                    }
                }
                // Failures that checkCommonFailures does not handle show the exception's own
                // message.
                if(!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, e)) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.log_in_failure_title)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * When replacing an anonymous session, the anonymous account is deleted with the token saved
     * in onCreate. It uses a null callback, so the outcome is not awaited.
     */
    private void onLoginSuccess(final boolean registration) {
        if (getIntent().hasExtra(EXTRA_DELETE_ANONYMOUS_USER)) {
            UsersService.deleteUser(UsersService.getAnonymousUserId(this), previousToken, null);
        }

        if (getResources().getBoolean(R.bool.drarivio_login_use_client_code)) {
            // Reload the settings for the client code before continuing.
            SettingsService.loadSettings(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    startActivity(((DrarivioApplication) getApplication()).onLoggedIn(registration, getIntent().getExtras(), LoginActivity.this));
                    finish();
                }

                @Override
                public void onFailure(Throwable e) {
                    if (!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, e)) {
                        try {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(com.drarivio.android.ui.R.string.error_no_internet_title)
                                    .setMessage("We are having a problem connecting to the server.  Please try again later.\n" + e.toString())
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Ends the process when the user dismisses the
                                            // connection error.
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        } else {
            // Without client codes there are no settings to reload, so the next screen opens at
            // once.
            startActivity(((DrarivioApplication)getApplication()).onLoggedIn(registration, getIntent().getExtras(), this));
            finish();
        }
    }
}
