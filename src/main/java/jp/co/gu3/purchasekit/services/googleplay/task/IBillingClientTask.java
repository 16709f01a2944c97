package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;

/**
 * Work run by BillingClientHandler once connected; failed gets the setup result instead.
 */
public interface IBillingClientTask {
    void run(BillingClientHandler billingClientHandler, BillingClient billingClient);
    void failed(BillingResult billingResult);
}
