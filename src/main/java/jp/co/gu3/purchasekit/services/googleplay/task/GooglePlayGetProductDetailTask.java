/*
 * Fetches Google Play product details for a fixed list of product IDs. It sends one async query
 * per product type that the handler reports and merges every successful response into the shared
 * ProductDetailsCache, which run empties first. Each response updates the failed/unavailable flags
 * and a counter. When the counter reaches the number of product types, complete reports once to
 * the listener: 1 if any query failed, else 2 if billing was unavailable, else 0 with the cached
 * details. failed() is a separate exit that reports from a single BillingResult without querying.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayProductData;
import jp.co.gu3.purchasekit.services.googleplay.data.ProductDetailsCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 商品情報取得タスク
 */
public class GooglePlayGetProductDetailTask implements IBillingClientTask {

    private static final String TAG = "java.GooglePlayGetProductDetailTask";

    /**
     * Both flags accumulate across all responses of one run, and complete checks failed before
     * unavailable.
     */
    private boolean failed   = false;
    private boolean unavailable = false;
    /**
     * Counts responses of any outcome, so completion is still reached when some queries fail.
     */
    private int queryResultCount = 0;

    /**
     * Kept from run so the response listener knows how many responses to wait for; an empty list
     * means no query is sent and the listener is never called.
     */
    private List<String> productTypes;
    private String[] productList;
    private Service.OnSkuDetailsResponseListener listener;

    /**
     *
     *
     * @param productList 商品リスト
     * @param listener     取得処理完了時のリスナ
     */
    public GooglePlayGetProductDetailTask(
        String[] productList,
        Service.OnSkuDetailsResponseListener listener
    ) {

        this.productList = productList;
        this.listener = listener;
    }

    @Override
    public void run(BillingClientHandler billingClientHandler, BillingClient billingClient) {

        // Responses only add to the cache, so clearing here keeps details from an earlier run out
        // of this result.
        ProductDetailsCache.clear();

        productTypes = billingClientHandler.getProductTypes();

        // Every type gets the full productList, e.g. two types and three IDs send two queries of
        // three products each.
        for (var productType : productTypes) {
            billingClient.queryProductDetailsAsync(
                    createProductDetailsParams(productType),
                    new InnerProductDetailsResponseListener()
            );
        }
    }

    /**
     * A fresh instance per query, but all of them write the outer task's flags, counter and cache.
     */
    private class InnerProductDetailsResponseListener implements ProductDetailsResponseListener {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

            switch (billingResult.getResponseCode()) {

                case BillingClient.BillingResponseCode.OK:

                    // Only OK responses add to the cache; every other outcome leaves it untouched.
                    ProductDetailsCache.putAll(productDetailsList);
                    break;

                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:

                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "unavailable"));
                    unavailable = true;
                    break;

                // A disconnect is logged as such and then handled like any other failure.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:

                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "disconnected"));
                    failed = true;
                    break;

                default:

                    GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "getProductDetails failed"));
                    failed = true;
                    break;
            }

            queryResultCount++;

            // With two types, the second response triggers complete; if one was OK and the other
            // disconnected, failed is set and the result is 1.
            if (queryResultCount == productTypes.size()) {
                complete();
            }
        }
    }

    /**
     * Pairs every ID in productList with the same product type into one params object.
     */
    private QueryProductDetailsParams createProductDetailsParams(String productType) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        for(var productId : productList) {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            );
        }

        return QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
    }

    /**
     * Priority is failed, then unavailable, then success, so one unavailable and one failed
     * response still report 1.
     */
    private void complete() {

        if (listener == null) {
            return;
        }

        if (failed) {

            // 取得失敗
            listener.onResult(1, null, null);

        } else if (unavailable) {

            listener.onResult(2, null, null);

        } else {

            // Details come from the cache, which holds the merged OK responses of all product
            // types.
            GooglePlayProductData[] productData = GooglePlayProductData.toArray(ProductDetailsCache.getValues());
            listener.onResult(0, null, productData);
        }

        // Nulling the listener makes any later call return at the null check, so it is reported at
        // most once.
        listener = null;
    }

    @Override
    public void failed(BillingResult billingResult) {

        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "get sku details failed"));

        // Cleared so a failed run leaves no partial details behind.
        ProductDetailsCache.clear();

        // Only BILLING_UNAVAILABLE maps to 2; every other code reports 1, matching the codes used
        // by complete.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {

            listener.onResult(2, null, null);

        } else {

            listener.onResult(1, null, null);
        }
    }
}
