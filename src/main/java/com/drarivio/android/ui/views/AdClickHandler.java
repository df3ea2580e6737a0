/*
 * Records an ad click metric, then opens the ad's target through the application's kiosk action
 * handler. A call number takes priority over a URL when both are set. A click with neither only
 * sends the metric.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.net.Uri;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.services.MetricsService;

/**
 * Trigger ad click behavior.
 */
public class AdClickHandler {

    static void handleClick(long id, String clickToUrl, String clickToCall, Context context) {
        MetricsService.send(MetricsService.Type.AD_CLICK, Long.toString(id), context, null);
        Uri uri = null;
        // Whitespace-only values count as empty. A number is prefixed with tel: exactly as given.
        if (clickToCall != null && !clickToCall.trim().isEmpty()) {
            uri = Uri.parse("tel:" + clickToCall);
        } else if (clickToUrl != null && !clickToUrl.trim().isEmpty()) {
            uri = Uri.parse(clickToUrl);
        }

        if (uri != null) {
            OpenAction action = OpenAction.fromUri(uri);
            ((DrarivioApplication) context.getApplicationContext())
                    .getKioskActionHandler()
                    .parseAction(action, null, context);
        }

    }

}
