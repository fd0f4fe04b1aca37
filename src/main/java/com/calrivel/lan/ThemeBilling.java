/*
 * The billing logic for the paid letter pack. It asks the payment service (PaymentService) whether
 * the store is ready, what the pack costs and whether the account owns it, opens the cashier for a
 * purchase, and after the cashier answers asks the service again, so ownership is only ever what
 * the service reports. Each answer is turned into a State and handed to the listener on the UI
 * thread. What the service last said about ownership is kept in memory for this process; NoteTheme
 * reads it through owned(), so a fresh process counts the pack as not owned until the service has
 * been asked again.
 */
package com.calrivel.lan;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ThemeBilling {
    static final String PRODUCT = "letter_pack_three_papers";
    private static final int REQUEST = 0x7e3e;
    /** Service calls may wait on the network, so they run off the UI thread, one at a time. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private static volatile boolean owned;

    interface Listener { void update(State state); }

    static final class State {
        final boolean owned;
        final boolean available;
        final String price;
        final boolean busy;
        final String status;

        State(boolean owned, boolean available, String price, boolean busy, String status) {
            this.owned = owned;
            this.available = available;
            this.price = price;
            this.busy = busy;
            this.status = status;
        }
    }

    private final Activity activity;
    private final Listener listener;
    /** Touched only on the UI thread. */
    private State state;

    ThemeBilling(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // Availability is assumed until the service says otherwise, so the shop can offer to ask
        // it; nothing is asked before the user has agreed to payment.
        state = new State(owned, true, null, false, "");
    }

    /** True only when the payment service has reported the pack as owned in this process. */
    static boolean owned() {
        return owned;
    }

    State initialState() {
        return state;
    }

    /** Asks the service for price and ownership; forced means the user asked to restore. */
    void refresh(boolean forced) {
        query(forced ? "没有找到可恢复的购买。" : "一次解锁三款信纸，长期可用。");
    }

    void purchase() {
        update(new State(owned, true, state.price, true, "正在打开华为收银台…"));
        if (!PaymentService.instance.openCashier(activity, PRODUCT, REQUEST)) {
            update(new State(owned, true, state.price, false, "支付未完成，信纸仍未解锁。"));
        }
    }

    /** The cashier's answer. Whatever it says, ownership is confirmed by asking the service. */
    void result(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST) query("支付未完成，信纸仍未解锁。");
    }

    private void query(String notOwnedStatus) {
        update(new State(owned, true, state.price, true, "正在连接华为应用市场…"));
        PaymentService service = PaymentService.instance;
        WORKER.execute(() -> {
            State next;
            if (!service.ready(activity)) {
                next = new State(owned, false, null, false, "");
            } else {
                String price = service.price(activity, PRODUCT);
                owned = service.owns(activity, PRODUCT);
                next = new State(owned, true, price, false, owned ? "已解锁三款信纸。"
                        : price == null ? "暂时查不到价格，请稍后再试。" : notOwnedStatus);
            }
            activity.runOnUiThread(() -> update(next));
        });
    }

    private void update(State next) {
        state = next;
        listener.update(next);
    }
}
