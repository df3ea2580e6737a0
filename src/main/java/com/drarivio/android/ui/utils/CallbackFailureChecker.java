/*
 * Recognizes a missing-network failure among callback errors, shows the user a no-internet alert,
 * and reports whether the error was handled this way.
 */
package com.drarivio.android.ui.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.drarivio.android.ui.R;

import java.net.UnknownHostException;

public class CallbackFailureChecker {

    public static boolean checkCommonFailures(Context context, Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            try {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error_no_internet_title)
                        .setMessage(R.string.error_no_internet_body)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (Exception ignored) {
                // the dialog can't always be shown; ignore
            }
            // True tells the caller the failure counts as reported, even when showing the dialog
            // threw.
            return true;
        } else {
            return false;
        }
    }

}
