/*
 * Adds app-specific kiosk actions: customParseAction matches the action name and, for each name it
 * knows, starts an activity with extras taken from the action's attributes, then returns true. Any
 * other name returns false. The zohoReport case is asynchronous. It shows a progress dialog,
 * listens once for a local broadcast that carries locations, and asks the GeoFence service for
 * them. Only then does it open a web view whose URL carries the client code, the user name and the
 * chosen location names.
 */
package com.drarivio.briefcase.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.android.ui.views.KioskGrid;
import com.drarivio.briefcase.activities.ShoppingCartWebViewActivity;
import com.drarivio.briefcase.activities.SpiBarcodeScannerActivity;
import com.drarivio.briefcase.activities.sso.ASDealerNetActivity;
import com.drarivio.briefcase.activities.sso.ComfortsiteActivity;
import com.drarivio.briefcase.activities.sso.OcProActivity;
import com.drarivio.briefcase.activities.sso.SpiSsoActivity;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Drarivio;

public class KioskActionHandlerBriefcase extends KioskActionHandler {
    @Override
	protected boolean customParseAction(OpenAction action, Media media, Context context) {
		switch (action.getAction()) {
		case "shoppingCart":
			String url = action.getAttribute("shopping_cart_url");
            String addToCartUrl = action.getAttribute("add_to_cart_url");
            url = KioskGrid.parseUrl(url);
			Intent intent = new Intent(context, ShoppingCartWebViewActivity.class);
			intent.setData(Uri.parse(url));
            intent.putExtra("EXTRA_ADD_TO_CART_URL", addToCartUrl);
			// The title extra is added only for a non-empty name, so otherwise the activity keeps
			// its own title; zohoReport, by contrast, always passes the name.
			if (!action.getName().isEmpty()) {
				intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
			}
			context.startActivity(intent);
			return true;
        case "scanToOrder":
            String cartUrl = action.getAttribute("add_to_cart_url");
            Intent scanIntent = new Intent(context, ShoppingCartWebViewActivity.class);
            scanIntent.putExtra("EXTRA_ADD_TO_CART_URL", cartUrl);
            scanIntent.putExtra("EXTRA_SCAN_FIRST", true);
            context.startActivity(scanIntent);
            return true;
		case "zohoReport":
			// The dialog is indeterminate and is dismissed only in loadZoho, so it stays up until
			// a location broadcast arrives.
			final ProgressDialog progressDialog = ProgressDialog.show(context, "Please wait...", "Loading...", true);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Unregistering first makes the receiver one-shot; if it stayed registered,
					// every later broadcast with this action would open another web view.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

					String loc = null;
					String beacon = null;
					// Keeps the first beacon-enabled name as beacon and, through the else-if, the
					// first geo-enabled name not taken as beacon as loc: for [A beacon+geo, B
					// beacon+geo], A becomes beacon and B becomes loc.
					for (Location l : intent.<Location>getParcelableArrayListExtra("EXTRA_LOCATIONS")) {
						if (l.isBeaconNotificationEnabled() && beacon == null) {
							beacon = l.getName();
						} else if (l.isGeoNotificationEnabled() && loc == null) {
							loc = l.getName();
						}
					}
					loadZoho(loc, beacon);
				}

				private void loadZoho(String loc, String beacon) {
					progressDialog.dismiss();
					// appendQueryParameter encodes each value, so names with spaces or ampersands
					// stay intact; Location and BeaconLocation are left out when no matching
					// location was found.
					Uri.Builder builder = Uri.parse(action.getAttribute("zoho_url")).buildUpon();
					builder.appendQueryParameter("Client_Code", Drarivio.getClientCode());
					builder.appendQueryParameter("User_Name", Drarivio.getUsername());
					if (loc != null) {
						builder.appendQueryParameter("Location", loc);
					}
					if (beacon != null) {
						builder.appendQueryParameter("BeaconLocation", beacon);
					}
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.setData(builder.build());
					intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
					context.startActivity(intent);
				}
				
			}, new IntentFilter(Intent.ACTION_GET_CONTENT));
			// The receiver above is registered before this service is started, so a reply
			// broadcast with the same action cannot be sent before anything is listening.
			Intent updateIntent = new Intent(context, GeoFence.class);
			updateIntent.setAction(Intent.ACTION_GET_CONTENT);
			context.startService(updateIntent);
			return true;
		case "ocpro":
			Intent startOcPro = new Intent(context, OcProActivity.class);
			startOcPro.putExtra("LoginUrl", action.getAttribute("login_url"));
			context.startActivity(startOcPro);
			return true;
		case "comfortsite":
			Intent startComfortSite = new Intent(context, ComfortsiteActivity.class);
			startComfortSite.putExtra("LoginUrl", action.getAttribute("login_url"));
			context.startActivity(startComfortSite);
			return true;
		case "asdealer":
			Intent startASDealerNet = new Intent(context, ASDealerNetActivity.class);
			startASDealerNet.putExtra("LoginUrl", action.getAttribute("login_url"));
			context.startActivity(startASDealerNet);
			return true;
        case "SPI":
            Intent startSpi = new Intent(context, SpiSsoActivity.class);
            startSpi.putExtra("LoginUrl", action.getAttribute("login_url"));
            startSpi.putExtra("SuccessUrl", action.getAttribute("success_url"));
            context.startActivity(startSpi);
            return true;
        // This case uses the EXTRA_LOGIN_URL and EXTRA_SUCCESS_URL keys rather than the LoginUrl
        // and SuccessUrl keys of the SPI case, so each activity must read its own key names.
        case "SPIScan":
            Intent startSpiScan = new Intent(context, SpiBarcodeScannerActivity.class);
            startSpiScan.putExtra("EXTRA_LOGIN_URL", action.getAttribute("login_url"));
            startSpiScan.putExtra("EXTRA_SUCCESS_URL", action.getAttribute("success_url"));
            context.startActivity(startSpiScan);
            return true;
		default:
			break;
		}
		// False tells the caller that this handler did not recognise the action.
		return false;
	}
}
