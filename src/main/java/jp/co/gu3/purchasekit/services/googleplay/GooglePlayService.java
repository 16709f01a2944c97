/*
 * Implements the game's billing calls on Google Play Billing and reports outcomes through
 * Delegate's native callbacks. Each store call is wrapped as an IBillingClientTask and handed to
 * BillingClientHandler, which connects first when needed. This instance is the client's
 * PurchasesUpdatedListener, so purchase results arrive in onPurchasesUpdated, which stores them in
 * PurchasesCache for consume. purchase reads the product from ProductDetailsCache, so
 * getSkuDetails must have returned that id before it is bought.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Collections;
import java.util.List;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.ProductDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayGetProductDetailTask;
import jp.co.gu3.purchasekit.services.googleplay.task.GooglePlayGetPurchasesTask;
import jp.co.gu3.purchasekit.services.googleplay.task.IBillingClientTask;

/**
 * Google Play Billing behind Service. A purchase holds PurchaseKit's lock until its result.
 */
public class GooglePlayService implements Service, PurchasesUpdatedListener {

    /**
     * Passed as the place argument of every warning logged here.
     */
    private static final String TAG = "java.GooglePlayService";

    /**
     * The only request code handleActivityResult claims.
     */
    private static final int REQUEST_CODE = 10001;

    private final Activity activity;
    private final BillingClientHandler billingClientHandler;

    public GooglePlayService(Activity activity) {
        this.activity = activity;
        this.billingClientHandler = new BillingClientHandler(activity, this);
    }

    //// Service ////

    @Override
    public void getSkuDetails(String[] productIds, OnSkuDetailsResponseListener listener) {
        billingClientHandler.run(new GooglePlayGetProductDetailTask(productIds, listener));
    }

    @Override
    public void restore() {
        // The same task handleActivityResult runs after an OK result, but built with true rather
        // than false.
        billingClientHandler.run(new GooglePlayGetPurchasesTask(true));
    }

    /**
     * The product's details must have been fetched by getSkuDetails; a subscription is bought
     * with its first offer.
     */
    @Override
    public void purchase(final String productId) {
        // A second purchase while one is in flight is dropped with a warning only; the game gets
        // no callback for it.
        if (!PurchaseKit.lock()) {
            GooglePlayLogUtil.logWarn(TAG, "purchase is running - productId: " + productId);
            return;
        }
        billingClientHandler.run(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler billingClientHandler, BillingClient billingClient) {
                // A missing entry means getSkuDetails never returned this id. The lock is then
                // freed through finishPurchase with ITEM_UNAVAILABLE.
                ProductDetails productDetails = ProductDetailsCache.get(productId);
                if (productDetails == null) {
                    GooglePlayLogUtil.logWarn(TAG, "no product details - productId: " + productId);
                    finishPurchase(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    return;
                }
                BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
                // A null or empty offer list leaves the token unset. A subscription with several
                // offers always gets the one at index 0.
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                if (offers != null && !offers.isEmpty()) {
                    params.setOfferToken(offers.get(0).getOfferToken());
                }
                BillingResult billingResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(params.build()))
                        .build());
                // On OK the flow is on screen and the lock stays held until onPurchasesUpdated.
                // Any other code ends the purchase here with that code.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "launchBillingFlow failed"));
                    finishPurchase(billingResult.getResponseCode());
                }
            }

            @Override
            public void failed(BillingResult billingResult) {
                // Connecting failed, so no flow was shown; the setup code goes to the game and the
                // lock is freed.
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "purchase failed"));
                finishPurchase(billingResult.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null list takes the failure branch, and the game gets purchaseFailed with the
        // OK code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            GooglePlayLogUtil.logPurchaseList(purchases);
            PurchasesCache.putAll(purchases);
            purchaseSucceeded(0, GooglePlayPurchaseData.toArray(purchases));
        } else {
            GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "purchase not done"));
            purchaseFailed(billingResult.getResponseCode());
        }
        // Freed only after the game has been told of either outcome.
        PurchaseKit.unlock();
    }

    /**
     * Reports before unlocking. A purchase the game starts from inside purchaseFailed therefore
     * still finds the lock held.
     */
    private static void finishPurchase(int responseCode) {
        purchaseFailed(responseCode);
        PurchaseKit.unlock();
    }

    @Override
    public void consume(final String productId) {
        // Looked up before connecting. With no cached purchase, nothing reaches the store and the
        // game gets no callback.
        final Purchase purchase = PurchasesCache.get(productId);
        if (purchase == null) {
            GooglePlayLogUtil.logWarn(TAG, "no purchase to consume - productId: " + productId);
            return;
        }
        billingClientHandler.run(new IBillingClientTask() {
            @Override
            public void run(BillingClientHandler billingClientHandler, BillingClient billingClient) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Dropping the entry makes a repeated consume of the same id stop at
                            // the cache check above.
                            PurchasesCache.remove(productId);
                        } else {
                            GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "consume failed"));
                        }
                    }
                });
            }

            @Override
            public void failed(BillingResult billingResult) {
                GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "consume failed"));
            }
        });
    }

    //// to the game ////

    public static void purchaseSucceeded(int result, GooglePlayPurchaseData[] purchases) {
        // Static so that finishPurchase and the anonymous tasks can report without the instance.
        Delegate.purchaseSucceeded(result, purchases);
    }

    public static void purchaseFailed(int result) {
        Delegate.purchaseFailed(result);
    }

    //// InAppBillingActivity ////

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Returns false for another request code. A canceled result is reported as USER_CANCELED; an
     * OK one reads the purchases, which are reported as they are found.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves the result to whoever else handles activity results.
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // A result code other than canceled or OK is still claimed, returning true, but reports
        // nothing to the game.
        if (resultCode == Activity.RESULT_CANCELED) {
            purchaseFailed(BillingClient.BillingResponseCode.USER_CANCELED);
        } else if (resultCode == Activity.RESULT_OK) {
            // The purchases are read afresh from the store; the data intent is not read.
            billingClientHandler.run(new GooglePlayGetPurchasesTask(false));
        }
        return true;
    }
}
