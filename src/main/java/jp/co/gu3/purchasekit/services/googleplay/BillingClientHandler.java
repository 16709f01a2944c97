/*
 * Owns one BillingClient, built for the activity with pending purchases enabled; the given
 * listener receives purchase updates. run connects lazily. A ready client runs the task at once on
 * the caller's thread. Otherwise the task runs, or fails, from the connection callback.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Arrays;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.task.IBillingClientTask;

/**
 * Holds the activity's BillingClient and runs each task once it is connected.
 */
public class BillingClientHandler {

    private final BillingClient billingClient;

    public BillingClientHandler(Activity activity, PurchasesUpdatedListener listener) {
        billingClient = BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();
    }

    public List<String> getProductTypes() {
        // In-app first, then subscriptions, as a fixed two-element list.
        return Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
    }

    /**
     * Runs the task at once when connected; else connects first and runs it, or calls its failed
     * with the setup result.
     */
    public void run(final IBillingClientTask task) {
        if (billingClient.isReady()) {
            task.run(this, billingClient);
            return;
        }
        // Each call made while the client is not ready starts its own connection attempt with its
        // own listener. The task waits for that attempt's result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run(BillingClientHandler.this, billingClient);
                } else {
                    task.failed(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
