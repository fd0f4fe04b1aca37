/*
 * Makes the theme shop's billing object. When the user has already agreed to payment, it also
 * asks the payment service at once, so a pack bought earlier shows as owned without a restore.
 */
package com.calrivel.lan;

import android.app.Activity;

final class BillingFactory {
    private BillingFactory() {}

    static ThemeBilling create(Activity activity, ThemeBilling.Listener listener) {
        ThemeBilling billing = new ThemeBilling(activity, listener);
        if (PrivacyPolicy.paymentAccepted(activity)) billing.refresh(false);
        return billing;
    }
}
