/*
 * Turns a kiosk tile action into an Android Intent and starts it. The checks run in a fixed order:
 * a login gate for anonymous users, a subclass override, a switch on the service name, a chain on
 * the action type, and finally the action's plain URL. The first stage that produces an intent
 * wins. A single location, event, deal or reward is fetched first, and the returned callback
 * starts its detail screen while a progress dialog shows. The action's name becomes the screen
 * title unless an earlier stage already set one.
 */
package com.drarivio.android.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.FlashlightActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.ScanToListActivity;
import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.InboxFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.drarivio.sdk.services.UsersService;

/**
 * Class to handle the actions for a kiosk tile.
 */
public class KioskActionHandler {

    /**
     * Extra key under which the pending action is passed to the login screen when sign-in is
     * required.
     */
    public static final String EXTRA_KIOSK_ACTION = "EXTRA_KIOSK_ACTION";

    /**
     * This method will handle parsing the action passed in and create a valid intent to achieve the desired result.
     *
     * @param action  The action to parse.
     * @param parent  Optional passed in parent.
     * @param context Context for building intents.
     */
    public final void parseAction(OpenAction action, Media parent, Context context) {
        // Only the value true, in any letter case, requires login; a missing attribute parses as
        // false.
        boolean loginRequired = Boolean.parseBoolean(action.getAttribute("login_required"));

        // Runs before the custom override, so customParseAction is never reached for an anonymous
        // user when login is required.
        if (loginRequired && UsersService.isUserAnonymous(context)) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("EXTRA_DELETE_ANONYMOUS_USER", true);
            intent.putExtra("EXTRA_SHOW_TOOLBAR", true);
            // The tile name becomes the login screen title; an empty name falls back to a fixed
            // label.
            if (!action.getName().isEmpty()) {
                intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
            } else {
                intent.putExtra("EXTRA_ACTIVITY_TITLE", "Login Required");
            }
            intent.putExtra(EXTRA_KIOSK_ACTION, action);
            context.startActivity(intent);
            return;
        }


        //Allow custom behavior to override anything provided by the parser
        if (customParseAction(action, parent, context)) {
            // A true result ends handling, so no default intent is built for this action.
            return;
        }

        // A missing or non-numeric id stays 0 and selects the list screen instead of a detail
        // fetch. For example, "42" fetches item 42, while "abc" or "-3" opens the list.
        long id = 0;
        if (action.hasAttribute("id")) {
            try {
                id = Long.parseLong(action.getAttribute("id"));
            } catch (NumberFormatException e) {
                id = 0;
            }
        }

        Intent intent = null;

        // Each case here either returns or builds an intent. Any other service name leaves intent
        // null for the action-type chain below.
        switch (action.getServiceName()) {
            case "getProfile":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProfileFragment.class.getName());
                break;
            case "getAbout":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", AboutFragment.class.getName());
                break;
            case "getHelp":
                intent = new Intent(context, WebViewActivity.class);
                // The help page URL comes from settings, with a built-in default.
                Uri helpUri = Uri.parse(Drarivio.getSettings().getString("helpUrl", "http://www.help-site.example"));
                intent.setData(helpUri);
                break;
            case "getSupport":
                // Support is handled by sending an email, so no title is set and no activity is
                // started here.
                MainActivity.sendSupportEmail(context);
                return; //No activity
            case "getLocations":
                // A positive id loads the single location, and the callback opens its detail
                // screen. Otherwise the list fragment opens, with the locationType attribute
                // passed along, which may be null.
                if (id > 0) {
                    LocationsService.getLocation(id, detailsCallback(context, "Loading Location...", action.getName(), LocationDetails.class, "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION"));
                    //Return here since the callack will call startActivity
                    return;
                } else {
                    intent = new Intent(context, DrarivioFragmentActivity.class);
                    intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", LocationsFragment.class.getName());
                    intent.putExtra("EXTRA_LOCATION_TYPE", action.getAttribute("locationType"));
                }
                break;
            case "getEvents":
                if (id > 0) {
                    EventsService.getEvent(id, detailsCallback(context, "Loading Event...", action.getName(), EventDetails.class, "com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT"));
                    //Return here since the callack will call startActivity
                    return;
                } else {
                    intent = new Intent(context, DrarivioFragmentActivity.class);
                    intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", EventsFragment.class.getName());
                    intent.putExtra("EXTRA_EVENT_TYPE", action.getAttribute("eventType"));
                }
                break;
            case "getDeals":
                if (id > 0) {
                    DealsService.getDeal(id, detailsCallback(context, "Loading Deal...", action.getName(), DealDetails.class, "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL"));
                    //Return here since the callack will call startActivity
                    return;
                } else {
                    intent = new Intent(context, DrarivioFragmentActivity.class);
                    intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", DealsFragment.class.getName());
                }
                break;
            case "getRewards":
                if (id > 0) {
                    // Rewards are shown with the deal detail activity, under the deal extra key.
                    RewardsService.getReward(id, detailsCallback(context, "Loading Reward...", action.getName(), DealDetails.class, "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL"));
                    //Return here since the callack will call startActivity
                    return;
                } else {
                    intent = new Intent(context, DrarivioFragmentActivity.class);
                    intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", RewardsFragment.class.getName());
                }
                break;
            case "getFlashlight":
                intent = new Intent(context, FlashlightActivity.class);
                break;
            case "getProducts":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName());
                intent.putExtra("EXTRA_FILTERS", action.getAttribute("filters"));
                intent.putExtra("EXTRA_PRODUCT_TYPES", action.getAttribute("productTypes"));
                // A missing favorites attribute parses as false.
                intent.putExtra(ProductsFragment.EXTRA_FAVORITES, Boolean.parseBoolean(action.getAttribute("favorites")));
                break;
        }

        //If not custom intent was already created
        if (intent == null) {

            //Handle parent specific actions
            if (action.getAction().equals("URL") && action.hasAttribute("custom_url")) {
                String url = action.getAttribute("custom_url");
                intent = KioskGrid.parseUrl(url, context);
            } else if (action.getAction().equals("parentTile")) {
                // parentTile always opens the kiosk screen, even when neither a parent nor parent
                // attributes are given.
                intent = new Intent(context, KioskActivity.class);
                // A supplied Media parent takes precedence over the parentName and parentId
                // attributes. Its name is used for both the metric name and the ad context, but
                // only when it is not blank.
                if (parent != null) {
                    //Pass parent
                    intent.putExtra("com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID", parent.getId());
                    if (parent.getName() != null && !parent.getName().trim().isEmpty()) {
                        intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", parent.getName());
                        intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", parent.getName());
                    }
                } else {
                    //Pass the Parent if included
                    if (action.hasAttribute("parentName")) {
                        intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", action.getAttribute("parentName"));
                        intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", action.getAttribute("parentName"));
                    }
                    if (action.hasAttribute("parentId")) {
                        try {
                            // A non-numeric parentId is ignored, and the activity gets no media
                            // id.
                            long parentId = Long.valueOf(action.getAttribute("parentId"));
                            intent.putExtra("com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID", parentId);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (action.getAction().equals("launchApp")) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute("launch_android")));
                // If no installed app can handle the launch URI, the store URL is opened instead.
                if (appIntent.resolveActivity(context.getPackageManager()) == null) {
                    appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute("android_store_url")));
                }
                intent = appIntent;
            } else if (action.getAction().equals("qrscanurl")) {
                intent = new Intent(context, QrUrlScanActivity.class);
            } else if (action.getAction().equals("scanToUrl")) {
                intent = new Intent(context, ScanToUrlActivity.class);
                intent.putExtra("EXTRA_URL", action.getAttribute("scan_to_url"));
                // This key is set even when url_title is absent, so the final step never replaces
                // it with the action name.
                intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getAttribute("url_title"));
            } else if (action.getAction().equals("urlWithScan")) {
                intent = new Intent(context, WebViewWithScanActivity.class);
                //Pass in the scan to url we want to use when scanning
                intent.putExtra("EXTRA_ADD_TO_CART_URL", action.getAttribute("scan_to_url"));
                //Load initial url if included
                String url = action.getAttribute("default_url");
                // Without default_url, the scanning web view starts with no data URI.
                if (url != null) {
                    url = KioskGrid.parseUrl(url);
                    intent.setData(Uri.parse(url));
                }
            } else if (action.getAction().equals("inbox")) {
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", InboxFragment.class.getName());
            } else if (action.getAction().equals("scanToList")) {
                intent = new Intent(context, ScanToListActivity.class);
                intent.putExtra("EXTRA_CUSTOM_FIELDS", action.getAttribute("custom_fields"));
                intent.putExtra("EXTRA_GROUP_FIELD", action.getAttribute("group_field"));
                intent.putExtra("EXTRA_EMAIL", action.getAttribute("email_to_address"));
            }
        }

        //Handle plain urls
        if (intent == null) {
            // Reached only when no earlier stage built an intent. An action with no URL starts
            // nothing.
            if (action.getUrl() != null) {
                //Treat it as a url
                intent = KioskGrid.parseUrl(action.getUrl(), context);
            }
        }


        if (intent != null) {
            // Titles set by earlier stages are kept, and an empty name adds none.
            if (!action.getName().isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
                //Pass the name to the activity if it was valid
                intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
            }
            context.startActivity(intent);
        }


    }

    /**
     * Shows the progress dialog as soon as the callback is built, so it is already up while the
     * service request runs. Both outcomes dismiss it. Success starts activityClass with the item
     * under the given extra key; failure is passed to the shared failure checker.
     */
    private <T extends Parcelable, C extends Activity>
    Callback<T> detailsCallback(final Context context, String message, final String title, final Class<C> activityClass, final String extra) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "Please wait...", message, true);
        return new Callback<T>() {
            @Override
            public void onSuccess(T item) {
                progressDialog.dismiss();
                Intent intent = new Intent(context, activityClass);
                intent.putExtra(extra, item);
                // The intent was just created, so this check only skips an empty title.
                if (!title.isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
                    //Pass the name to the activity if it was valid
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", title);
                }
                context.startActivity(intent);
            }

            @Override
            public void onFailure(Throwable throwable) {
                progressDialog.dismiss();
                CallbackFailureChecker.checkCommonFailures(context, throwable);
            }
        };
    }

    /**
     * Override this method to provide custom parsing for actions. Return true if the action was handled, false to
     * allow default parsing behavior to process the action.
     *
     * @param action Action to parse.
     * @param parent Optional Media item supplying action.
     * @param context The context for this action.
     * @return A boolean denoting if custom parsing handled the action.
     */
    protected boolean customParseAction(OpenAction action, Media parent, Context context) {
        // By default nothing is handled here, so every action goes through the built-in parsing.
        return false;
    }

}
