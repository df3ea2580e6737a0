/*
 * Runs the startup sequence: it loads remote settings, checks the minimum app version, shows a
 * sponsor image for a configured time, and then hands off to the main screen, the login page or an
 * automatic login. Control moves through asynchronous callbacks: loadSettings leads to
 * showSponsor, which arms a Handler timer that calls run(), and run() picks a login path. That
 * path ends in loggedIn or showLoginPage, and both finish this activity. The timer is shared by
 * run, onStop and onRestart through mHandler and mSponsorDelay, so stopping the activity pauses
 * the hand-off and restarting it posts the hand-off again.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.utils.Version;
import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.Status;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.AdsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.StatusCodeException;
import com.drarivio.sdk.services.UsersService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

public class SplashScreen extends DrarivioBaseActivity implements Runnable {

    /**
     * Intent boolean extra; when true and a username is already stored, onCreate skips settings
     * and the sponsor and goes straight to tryLogin.
     */
    public static final String EXTRA_SKIPPABLE = "EXTRA_SKIPPABLE";

    private ImageView mSplashImage;
    private ImageView mSponsorImage;
    private Handler mHandler;
    // the sponsor delay while its timer is pending, else -1
    private int mSponsorDelay = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mSplashImage = (ImageView) findViewById(android.R.id.icon);
        mSponsorImage = (ImageView) findViewById(R.id.sponsor_image);
        mHandler = new Handler();

        // Only when both conditions hold is the sponsor screen skipped; otherwise every start goes
        // through loadSettings first.
        if(getIntent().getBooleanExtra(EXTRA_SKIPPABLE, false) && Drarivio.getUsername() != null) {
            // if we are just starting the app we can skip this check if we have a username
            tryLogin();
        }
        else {
            loadSettings();
        }
    }

    private void loadSettings() {
        // load settings before sponsor image which requires them
        ((DrarivioApplication) getApplication()).setSettingsListener(new com.drarivio.sdk.services.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ((DrarivioApplication) getApplication()).setSettingsListener(null);

                // The settings are loaded by now, so the minimum version is compared against the
                // server value rather than a default.
                if (belowMinimumVersion()) {
                    // if we are below the minimum version then we have shown an error, stop further processing
                    return;
                }

                // A sponsor ad is preferred; if the request fails, the image URL from settings is
                // used instead, and that URL may be null, which clears the cached image.
                AdsService.getAd("Splash", AdsService.Type.AD_SPONSOR, new com.drarivio.sdk.services.Callback<Ad>() {
                    @Override
                    public void onSuccess(Ad ad) {
                        showSponsor(ad.getImage().getUrl());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showSponsor(Drarivio.getSettings().getString("startupSponsorImageUrl", null));
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                ((DrarivioApplication) getApplication()).setSettingsListener(null);

                // Reuses the success path, so settings already held by the SDK decide the version
                // check and the sponsor.
                if (throwable instanceof UnknownHostException) {
                    // No network connection, continue startup with cached settings.
                    onSuccess(null);
                    return;
                }

                if (CallbackFailureChecker.checkCommonFailures(SplashScreen.this, throwable))
                    return;

                try {
                    // Building a dialog can throw if the activity is no longer valid; in that case
                    // startup simply stops here.
                    new AlertDialog.Builder(SplashScreen.this)
                            .setTitle(R.string.error_no_internet_title)
                            .setMessage("We are having a problem connecting to the server.  Please try again later.\n" + throwable.toString())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .show();
                }
                catch(Exception ex) {
                    // Cannot create dialog we can't complete startup
                }
            }
        });
    }

    private boolean belowMinimumVersion() {
        // When the setting is missing, "0.0.0" is used as the minimum, so the check is compared
        // against that baseline.
        Version min = new Version(Drarivio.getSettings().getString("minimalVersionRequired", "0.0.0"));
        Version cur = Version.current(this);
        if (!cur.isCompatibleWith(min)) {
            // The dialog cannot be cancelled, and its only button opens the store URL and exits
            // the process, so the user cannot continue on an old version.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.min_version_check_failure_title)
                    .setMessage(R.string.min_version_check_failure_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.min_version_check_failure_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // open store
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(Drarivio.getSettings().getString("appStoreUrl", "http://www.vendor.example")));
                            startActivity(intent);

                            System.exit(0);
                        }
                    })
                    .show();
            // Returning true tells loadSettings not to request the sponsor, so run() is never
            // reached.
            return true;
        }

        return false;
    }

    private void showSponsor(final String startupSponsorImageUrl) {
        // A single fixed file in the cache directory holds the last sponsor image, and each call
        // overwrites or deletes it.
        final File cacheFile = new File(getCacheDir(), "SponsorImage");
        if (startupSponsorImageUrl != null && mSponsorImage != null) {
            ImageLoader.getInstance().displayImage(startupSponsorImageUrl, mSponsorImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        cacheFile.delete();
                        Log.d("SplashScreen", "Unable to save SponsorImage to cache.", e);
                    }
                    // The splash image is hidden only after the sponsor bitmap arrives, so the
                    // sponsor view shows only once it has content.
                    mSplashImage.setVisibility(View.GONE);
                }
            });
        } else {
            // don't show stale sponsor image
            cacheFile.delete();
        }

        // The setting is in seconds, with a default of 4; for example 4 becomes 4000 ms. The timer
        // starts whether or not the image loads.
        int delay = Drarivio.getSettings().getInt("startupSponsorImageSeconds", 4) * 1000;

        // When skipping is allowed, a tap calls run() directly; run then cancels the pending timer
        // so the hand-off happens only once.
        if (Drarivio.getSettings().getBoolean("startupSponsorImageSkippable", false)) {
            mSponsorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // exit right away
                    run();
                }
            });
        }
        // Stored so that onRestart can post the timer again after onStop removed it.
        mSponsorDelay = delay;
        mHandler.postDelayed(this, delay);
    }

    @Override
    public void run() {
        // callback from timer or click so remove the other one
        mHandler.removeCallbacks(this);
        // Reset before any branch, so a later onRestart will not post the timer again once the
        // hand-off has started.
        mSponsorDelay = -1;

        // If activity finished while showing sponsor image
        if(isFinishing()){
            finish();
            return;
        }

        // Resource flags choose the flow: with no login it goes straight to loggedIn, with
        // auto-skip it logs in with the stored user or registers an anonymous one, and otherwise
        // it tries Facebook, then stored credentials, then the login page.
        if(getResources().getBoolean(R.bool.drarivio_no_login_available)) {
            loggedIn();
        }
        else if (getResources().getBoolean(R.bool.drarivio_login_auto_skip)) {
            if(Drarivio.getUsername() != null) {
                // this should not be the case without the first check;
                // but just in case is this, try to do a safe login
                tryLogin();
            }
            else {
                // register and log in an anonymous user
                skipLogin();
            }
        } else {
            // Facebook is tried only when the settings define an app id and the SDK holds a
            // current access token.
            if (Drarivio.getSettings().hasKey("facebookAppId")
                    && AccessToken.getCurrentAccessToken() != null) {
                // login with Facebook ID
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        AccessToken.getCurrentAccessToken().getUserId(),
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response.getJSONObject() == null) {
                                    // the profile request failed, sign in again on the login page
                                    showLoginPage();
                                    return;
                                }
                                String name = response.getJSONObject().optString("name");
                                // The username combines a prefix, the Facebook user id and the
                                // profile name with dots, for example id 42 and name Ann give
                                // "FACEBOOK.42.Ann", with an empty password; tryLogin then checks
                                // it against the server.
                                Drarivio.setUser("FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + name, "", Drarivio.SocialType.FACEBOOK, false);
                                tryLogin();
                            }
                        });

                request.executeAsync();
            } else if (Drarivio.getUsername() != null && Drarivio.getUser() != null) {
                tryLogin();
            } else {
                showLoginPage();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the sponsor timer while the activity is not visible, so the next screen does not
        // start in the background.
        mHandler.removeCallbacks(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // start the sponsor timer again that onStop removed
        if (mSponsorDelay >= 0)
            mHandler.postDelayed(this, mSponsorDelay);
    }

    private void skipLogin() {
        final ProgressDialog dialog;
        try {
            // The progress dialog is indeterminate; if it cannot be created, the activity finishes
            // without logging in.
            dialog = ProgressDialog.show(this, "Please wait...", "Logging in...", true);
        }
        catch(Exception ex) {
            // Cannot create dialog we can't complete startup
            finish();
            return;
        }

        // Registers a user whose id comes from UsersService.getAnonymousUserId with an empty
        // password, then stores it with the NONE social type and logs in through tryLogin.
        final String userId = UsersService.getAnonymousUserId(this);
        final User newUser = (new UserBuilder(userId, "")).build();
        UsersService.registerUser(newUser, new com.drarivio.sdk.services.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                dialog.dismiss();
                Drarivio.setUser(userId, "", Drarivio.SocialType.NONE, true);
                tryLogin();
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (isFinishing())
                    return;

                dialog.dismiss();
                // A USER_ALREADY_EXISTS status means this anonymous id was registered before, so
                // it is handled the same as a successful registration.
                if (throwable instanceof StatusCodeException && ((StatusCodeException) throwable).getStatus() != null &&
                        ((StatusCodeException) throwable).getStatus().getStatusType() == Status.StatusType.USER_ALREADY_EXISTS) {
                    Drarivio.setUser(userId, "", Drarivio.SocialType.NONE, true);
                    tryLogin();
                } else {
                    if (CallbackFailureChecker.checkCommonFailures(SplashScreen.this, throwable))
                        return;

                    // After a non-common failure the activity stays open on the sponsor screen
                    // behind the error dialog, and no further step is started.
                    new AlertDialog.Builder(SplashScreen.this)
                            .setTitle(R.string.log_in_failure_title)
                            .setMessage(throwable.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    private void tryLogin() {
        // get user just to verify that username is valid
        UsersService.getUser(Drarivio.getUsername(), new com.drarivio.sdk.services.Callback<User>() {
            @Override
            public void onSuccess(User user) {
                loggedIn();
                // loggedIn will call finish
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof UnknownHostException) {
                    // no network, continue with the cached username and settings
                    loggedIn();
                    // loggedIn will call finish
                    return;
                }

                // With auto-skip on, any other failure falls back to registering an anonymous
                // user, and that path calls tryLogin again.
                if(getResources().getBoolean(R.bool.drarivio_login_auto_skip)) {
                    skipLogin();
                    // skipLogin will eventually call finish
                }
                else {
                    showLoginPage();
                    // showLoginPage will call finish
                }
            }
        });
    }

    private void loggedIn() {
        // start the activity the application chooses after login
        startActivity(((DrarivioApplication)getApplication()).onLoggedIn(false, getIntent().getExtras(), this));
        finish();
    }

    private void showLoginPage() {
        Intent intent = LoginActivity.buildIntent(this);

        // pass extras
        if(getIntent().getExtras() != null) {
            // Extras are forwarded so the login screen receives whatever was passed to the splash
            // screen.
            intent.putExtras(getIntent().getExtras());
        }

        // No enter animation is used and this screen fades out; finishAfterTransition closes the
        // splash after the transition.
        ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeCustomAnimation(this, 0, R.anim.fadeout).toBundle());
        ActivityCompat.finishAfterTransition(SplashScreen.this);
    }
}
