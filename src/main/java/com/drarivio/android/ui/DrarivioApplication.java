/*
 * Boots the application: it sets up crash reporting and the image loader, picks the QA or
 * production API key from a stored flag, and starts an asynchronous settings load whose result is
 * kept so that a single listener can receive it even if it registers late. Once settings arrive,
 * Facebook login is set up when the settings carry an app id. The class also builds the
 * registration field list from the settings, starts location services and builds the main-activity
 * intent after login, and on logout wipes user, WebView and cached data, then relaunches from the
 * splash screen and ends the process.
 */
package com.drarivio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.android.ui.entities.GroupsCustomProfileEntry;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.SettingsService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * DrarivioApplication
 * <p/>
 * Main application object.
 */
public class DrarivioApplication extends MultiDexApplication {

    private static final String TAG = DrarivioApplication.class.getName();

    /**
     * Preference key for the flag that chooses the testing or production API key; it is stored so
     * that setUseQaEnvironment can switch environments.
     */
    private static final String QA_ENVIRONMENT_KEY = "QA_ENVIRONMENT";

    private SharedPreferences mSharedPrefs;

    /**
     * The stored outcome of the latest settings load, kept so that setSettingsListener can replay
     * it to a listener that registers after the load has finished.
     */
    private Callback<Void> mSettingsListener; // a single listener will suffice
    private boolean mSettingsLoaded = false;
    private Throwable mSettingsError = null;

    /**
     * Stays null unless the loaded settings contain facebookAppId, so callers of
     * getCallbackManager must handle null.
     */
    private CallbackManager mCallbackManager;


    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Fabric
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // Private store that keeps the QA flag across launches.
        mSharedPrefs = getSharedPreferences("DRARIVIO_UI", MODE_PRIVATE);

        // initialize image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // initialize configuration
        if (!mSharedPrefs.contains(QA_ENVIRONMENT_KEY))
            mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment)).apply();
        // The flag is seeded from the resource only on first run; after that the stored value
        // wins, so a changed resource default does not affect existing installs. The choice is
        // read only here, so a change takes effect on the next process start.
        boolean qaEnvironment = mSharedPrefs.getBoolean(QA_ENVIRONMENT_KEY, getResources().getBoolean(R.bool.drarivio_testing_environment));
        String apiKey;
        if (qaEnvironment) {
            apiKey = getResources().getString(R.string.drarivio_testing_api_key);
            Drarivio.setTesting(true);
        } else
            apiKey = getResources().getString(R.string.drarivio_api_key);
        // Fails fast at startup when the chosen key resource is empty, because no service call can
        // work without it.
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalStateException("You must provide a value for drarivio_api_key in strings.xml");
        Drarivio.setApiKey(apiKey, this);
        Drarivio.setLogging(true);

        // Set up social token handler
        AuthenticationService.setSocialTokenHandler(new AuthenticationService.SocialTokenHandler() {
            @Override
            public String getToken(Drarivio.SocialType socialType) {
                // Only Facebook tokens are supplied; other social types, or having no current
                // Facebook session, give null.
                if (socialType != Drarivio.SocialType.FACEBOOK)
                    return null;

                return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
            }
        });

        // Reported before the settings load starts, so it does not wait for settings.
        MetricsService.send(MetricsService.Type.APPLICATION_START, null, this, null);

        // Runs asynchronously; screens that need settings register through setSettingsListener
        // instead of assuming they are ready.
        loadSettings();

        // Remote WebView debugging is turned on only for debuggable builds, and only on KitKat or
        // later, where the API exists.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Resets the stored outcome before loading, so a listener set while the load is still running
     * waits for the new result instead of receiving a stale one.
     */
    public void loadSettings() {
        mSettingsLoaded = false;
        mSettingsError = null;
        SettingsService.loadSettings(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                mSettingsLoaded = true;

                // init facebook
                initFacebook();

                // Facebook is set up before the listener is told, so a listener can already use
                // getCallbackManager.
                if (mSettingsListener != null)
                    mSettingsListener.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable t) {
                mSettingsError = t;
                if (mSettingsListener != null)
                    mSettingsListener.onFailure(t);
            }
        });
    }

    /**
     * Replaces any earlier listener, since only one is held. If a result is already stored it is
     * delivered at once, with a failure taking priority over success. Passing null just
     * unregisters.
     */
    public void setSettingsListener(Callback<Void> listener) {
        mSettingsListener = listener;
        if (listener == null)
            return;

        if (mSettingsError != null) {
            listener.onFailure(mSettingsError);
        } else if (mSettingsLoaded) {
            listener.onSuccess(null);
        }
    }

    private void initFacebook() {
        // Facebook is set up only when the settings name an app id, and that id is applied right
        // after sdkInitialize.
        if (Drarivio.getSettings().hasKey("facebookAppId")) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            FacebookSdk.setApplicationId(Drarivio.getSettings().getString("facebookAppId", null));
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Only stores the flag; the API key chosen in onCreate stays in use until the app restarts.
     */
    public void setUseQaEnvironment(boolean useQaEnv) {
        mSharedPrefs.edit().putBoolean(QA_ENVIRONMENT_KEY, useQaEnv).apply();
    }

    /**
     * Builds the registration form in the order given by the comma-separated
     * registrationAttributes setting, using the default list when the setting is absent. Names
     * with no matching field are logged and skipped.
     */
    public List<UserProfileField> getProfileFields() {
        List<UserProfileField> fields = new ArrayList<>();
        List<UserProfileField> available = getAvailableProfileFields();
        String attributes = Drarivio.getSettings().getString("registrationAttributes", "username,password,firstName,lastName,email,phone,age,gender,postalCode,optinEmail,optinPhone,optinPush");
        int index;

        // if password is present, we need to inject confirmPassword right after it.
        if ((index = attributes.indexOf("password")) >= 0) {
            // Example: "username,password,email" has "password" at index 9, which moves to 17
            // after its end, giving "username,password,confirmPassword,email".
            index += "password".length();
            attributes = attributes.substring(0, index) + ",confirmPassword" + attributes.substring(index);
        }

        // The output order follows the requested names, not the order of the available fields; the
        // first match found for each name is used.
        for (String requestedAttr : attributes.split(",")) {
            boolean found = false;

            for (UserProfileField field : available) {
                if (requestedAttr.equals(field.name)) {
                    fields.add(field);
                    found = true;
                    break;
                }
            }

            if (!found) {
                Log.e(TAG, "Unable to find user profile field for requested registration attriube: " + requestedAttr);
            }
        }

        if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false)) {
            // if using email as username, remove the email field and change the username field to be an email.
            fields.remove(UserProfileField.email);
            // The username slot keeps its position but is replaced with a field named email that
            // has the email type and checker; if username was not requested, no email field
            // remains.
            index = fields.indexOf(UserProfileField.username);
            if (index >= 0)
                fields.set(index, new UserProfileField("email", UserProfileField.FieldType.Email, R.string.user_profile_email, UserProfileField.emailChecker));
        }

        return fields;
    }

    public List<ProfileBaseFragment.CustomProfileEntry> getCustomProfileFields() {
        List<ProfileBaseFragment.CustomProfileEntry> customFields = new ArrayList<>();
        customFields.add(new GroupsCustomProfileEntry());
        return customFields;
    }

    /**
     * Gathers every static field of UserProfileField whose declared type accepts a
     * UserProfileField, read through reflection. Fields that cannot be accessed are skipped
     * without notice.
     */
    protected List<UserProfileField> getAvailableProfileFields() {
        Field[] fields = UserProfileField.class.getDeclaredFields();
        List<UserProfileField> availableFields = new ArrayList<>();

        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers()) || !field.getType().isAssignableFrom(UserProfileField.class))
                continue;

            try {
                availableFields.add((UserProfileField) field.get(null));
            } catch (IllegalAccessException e) {
            }
        }

        return availableFields;
    }

    /**
     * Null until Facebook has been set up after a successful settings load.
     */
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Get main activity, with no extras
     */
    public static Intent getMainActivityIntent(Context context) {
        // The activity class comes from a string resource, so each app build can choose its own
        // main screen. Any failure to load the class is logged and null is returned. CLEAR_TOP
        // brings an existing instance forward and closes the screens above it.
        try {
            Class<?> mainClass = Class.forName(context.getString(R.string.main_activity_class_fqn));
            Intent intent = new Intent(context, mainClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        } catch (Exception e) {
            Log.e(TAG, "Unable to load main class", e);
        }

        return null;
    }

    public KioskActionHandler getKioskActionHandler() {
        return new KioskActionHandler();
    }

    public Class<?> getLocationDetailsClass() {
        return LocationDetails.class;
    }

    /**
     * Perform actions when the user logs in.
     */
    @Deprecated
    public Intent onLoggedIn(boolean isMobileLogin, Bundle extras) {
        // Passes a null context to the full overload.
        return onLoggedIn(isMobileLogin, extras, null);
    }

    /**
     * Perform actions when the user logs in.
     *
     * @param extras Extras to apply to final launch intent
     * @param context Context of the caller of this method.
     */
    public Intent onLoggedIn(boolean isMobileLogin, Bundle extras, Context context) {
        // Starts the geofence and location monitoring services as soon as the user is logged in.
        startService(new Intent(this, GeoFence.class));
        startService(new Intent(this, LocationMonitor.class));

        // Messaging is set enabled again only when it already reports as enabled and the login is
        // not a mobile login.
        if (DrarivioMessagingService.isEnabled(this) && !isMobileLogin)
            DrarivioMessagingService.setEnabled(this, true);

        // Now setup and load the main activity
        Intent intent = DrarivioApplication.getMainActivityIntent(this);
        // The activity title extra is removed before the remaining extras are copied onto the
        // main-activity intent.
        if (extras != null) {
            // drop the activity title
            extras.remove("EXTRA_ACTIVITY_TITLE");
            intent.putExtras(extras);
        }

        // Set Crashlytics user name, to something that can be mapped back to a user
        Crashlytics.setUserName(Drarivio.getUsername());

        return intent;
    }

    /**
     * Runs the teardown in order: clear the SDK user, log out of Facebook if it was set up, wipe
     * WebView data and files, optionally stop location and push, then relaunch and end the
     * process.
     */
    public void logout() {
        // clear client
        Drarivio.clearUser();

        // clear facebook
        if (Drarivio.getSettings().hasKey("facebookAppId")) {
            try {
                LoginManager.getInstance().logOut();
            } catch (Exception ignore) {
            }
        }

        // clear any webview data
        WebView tempWebview = new WebView(this);
        // A throwaway WebView gives access to the per-instance clear methods, which affect the
        // shared WebView cache and history.
        tempWebview.clearCache(true);
        tempWebview.clearFormData();
        tempWebview.clearHistory();
        tempWebview.clearSslPreferences();
        // Lollipop and later clear cookies asynchronously and flush them to disk; older versions
        // need CookieSyncManager created and synced around the removal calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
        }
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(this).clearFormData();
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(this).clearUsernamePassword();

        // clear files required by webviews
        File deleteDir = new File(getApplicationInfo().dataDir, "app_webview");
        // Removes the WebView data directory itself, including its subfolders.
        if (deleteDir.exists())
            deleteDirectory(deleteDir);
        // Only the contents of the cache directory are deleted; the directory itself stays.
        deleteDir = getCacheDir();
        if (deleteDir.exists())
            deleteContent(deleteDir);

        // clear GeoFence data
        if (!Drarivio.getSettings().getBoolean("notificationsWhileLoggedOutEnabled", false)) {
            // Location data, location services and the push registration are removed only when the
            // settings do not keep notifications on while logged out; otherwise they keep running
            // after logout.
            GeoFence.clearData(this);

            stopService(new Intent(this, GeoFence.class));
            stopService(new Intent(this, LocationMonitor.class));

            // clear push token
            DeviceService.unregisterDevice(this);
        }

        // restart the application
        Intent intent = new Intent(this, SplashScreen.class);
        // CLEAR_TASK together with NEW_TASK starts the splash screen in a new, empty task,
        // dropping the screens of the previous session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Ends the process after the launch request, so the next start rebuilds the application
        // object and its static state.
        System.exit(0);
    }

    /**
     * Returns the URL unchanged; subclasses can override it to rewrite URLs.
     */
    public String modifyUrl(String url) {
        return url;
    }

    /**
     * Recursively delete a directory.
     */
    public static boolean deleteDirectory(File path) {
        // Short-circuits: if any child cannot be deleted, the directory itself is kept, and the
        // method returns false.
        return deleteContent(path) && path.delete();
    }

    /**
     * Delete the contents of the given directory.
     *
     * @return true if all files were successfully removed; false otherwise.
     */
    private static boolean deleteContent(File path) {
        String[] fileNames = path.list();
        // list() gives null when the path is not a directory or cannot be read, and this counts as
        // a failure.
        if (fileNames == null)
            return false;

        boolean success = true;
        for (String fileName : fileNames) {
            File toDelete = new File(path, fileName);
            // Uses the non-short-circuit & so that every entry is still tried after an earlier
            // failure, while the final result records any failure.
            success = success & (toDelete.isDirectory() ? deleteDirectory(toDelete) : toDelete.delete());
        }

        return success;
    }

}
