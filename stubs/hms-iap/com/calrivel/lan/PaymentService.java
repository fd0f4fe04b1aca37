/*
 * STAND-IN for Huawei in-app payment (the HMS IAP SDK and its cashier), which is on no registry
 * here. It is not the real SDK and speaks to no server. It always answers unpaid: the store is
 * ready and shows a price, the cashier never opens (so a purchase never completes), and no owned
 * purchase is ever found (so restore finds nothing). ThemeBilling reaches it only through
 * `instance`; only test code replaces that with a subclass that answers paid.
 */
package com.calrivel.lan;

import android.app.Activity;
import android.content.Context;

class PaymentService {
    static PaymentService instance = new PaymentService();

    /** Whether the payment service can be used on this device (the SDK's environment check). */
    boolean ready(Context context) {
        return true;
    }

    /** The store's display price for a product, or null when the product is not found. */
    String price(Context context, String product) {
        return "¥6.00";
    }

    /** Whether the signed-in account owns the product (the SDK's owned-purchases query). */
    boolean owns(Context context, String product) {
        return false;
    }

    /**
     * Opens the cashier for the product; its answer would come back through the activity's
     * onActivityResult with requestCode. False when the cashier cannot open: this stand-in has
     * no cashier, so a purchase never completes.
     */
    boolean openCashier(Activity activity, String product, int requestCode) {
        return false;
    }
}
