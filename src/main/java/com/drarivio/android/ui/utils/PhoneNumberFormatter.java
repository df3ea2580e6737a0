/*
 * Formats a phone number for display. A string resource can select a fixed dot layout; otherwise
 * the number gets US formatting from the platform or, below API 21, from libphonenumber. Input
 * that can't be formatted comes back unchanged.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.drarivio.android.ui.R;

public class PhoneNumberFormatter {

    public static String format(String phoneNumber, Context context) {
        if (context.getString(R.string.drarivio_phone_number_format).equals("xxx.xxx.xxxx")) {
            return dotFormat(phoneNumber);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Platform formatting from API 21, with US as the default country; a null result falls
            // through to returning the input as given.
            String formatted = PhoneNumberUtils.formatNumber(phoneNumber, "US");
            if (formatted != null) {
                return formatted;
            }
        } else {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phoneNumberObject = phoneUtil.parse(phoneNumber, "US");
                // NATIONAL gives the domestic layout without the country code.
                return phoneUtil.format(phoneNumberObject, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {
                // unable to parse
            }
        }
        return phoneNumber;
    }

    private static String dotFormat(String phoneNumber) {
        // Keeps only digits, so "(555) 123-4567" becomes "5551234567" and then "555.123.4567"; any
        // length other than 10 or 7 returns the original text.
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (digits.length() == 10) {
            // phone number (10-digits)
            return digits.substring(0, 3) + "."
                    + digits.substring(3, 6) + "."
                    + digits.substring(6, 10);
        } else if (digits.length() == 7) {
            // short number (7-digits)
            return digits.substring(0, 3) + "."
                    + digits.substring(3, 7);
        } else {
            return phoneNumber;
        }
    }

}
