/*
 * Keeps the user's consent to payment on this device. The theme shop asks for it before anything
 * contacts the payment service, and the privacy screen can withdraw it, after which the shop asks
 * again. commit() is used so callers learn whether the choice was really saved.
 */
package com.calrivel.lan;

import android.content.Context;
import android.content.SharedPreferences;

final class PrivacyPolicy {
    private static final String KEY = "payment_accepted";

    private PrivacyPolicy() {}

    static boolean paymentAccepted(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    static boolean acceptPayment(Context context) {
        return prefs(context).edit().putBoolean(KEY, true).commit();
    }

    static boolean withdrawPayment(Context context) {
        return prefs(context).edit().remove(KEY).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("privacy", Context.MODE_PRIVATE);
    }
}
