/*
 * Gets the user's existing purchases from Google Play across every product type from the handler
 * and passes them on to GooglePlayService. QueryPurchase sends one async query per type and
 * collects the OK results into one list under a lock. After the last response it hands that list
 * to the callback; non-OK responses only log and add nothing. complete then merges the purchases
 * into PurchasesCache and reports the cache's purchased entries as a success. When nothing came
 * back, restore mode reports a failure while normal mode stays silent; failed() only logs.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

/**
 * 過去の購入情報リストを取得するタスク
 */
public class GooglePlayGetPurchasesTask implements IBillingClientTask {

    private static final String TAG = "java.GooglePlayGetPurchasesTask";

    /**
     * Changes only the log line in run and whether an empty result is reported as a failure.
     */
    private boolean isRestore = false;

    /**
     *
     * @param isRestore 購入の復元か否か
     */
    public GooglePlayGetPurchasesTask(boolean isRestore) {
        this.isRestore = isRestore;
    }

    @Override
    public void run(final BillingClientHandler billingClientHandler, BillingClient billingClient) {

        // 購入状態を取得
        if (isRestore) {
            GooglePlayLogUtil.logInfo(TAG, "run restore");
        }

        // A new QueryPurchase per run, because its list and counter start from zero and are never
        // reset.
        QueryPurchase query = new QueryPurchase(billingClientHandler.getProductTypes());
        query.run(billingClient, new QueryPurchaseCallback() {
            @Override
            public void call(List<Purchase> purchases) {
                complete(purchases);
            }
        });
    }

    /**
     * An empty list can mean no purchases or that every query failed; both take the same branch.
     */
    private void complete(List<Purchase> purchases) {

        // 購入状態を流す
        if (purchases.size() > 0) {

            processPurchases(purchases);

        } else if (isRestore) {

            // 購入が無ければ失敗
            GooglePlayService.purchaseFailed(48);
        }
    }

    private void processPurchases(List<Purchase> purchaseList) {

        if (purchaseList != null) {

            // アプリ内で管理する用
            GooglePlayLogUtil.logPurchaseList(purchaseList);
            PurchasesCache.putAll(purchaseList);
        }

        // Reads back the whole cache rather than purchaseList, so the reported array is whatever
        // PurchasesCache holds as purchased after the merge.
        var purchases = GooglePlayPurchaseData.toArray(PurchasesCache.getPurchasedValues());

        // 対象の商品が存在すれば成功として返す
        if (purchases.length > 0) {
            GooglePlayService.purchaseSucceeded(0, purchases);
        }
    }

    @Override
    public void failed(BillingResult billingResult) {
        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "get purchase failed"));
    }

    /**
     * 購入情報を取得する共通処理
     */
    public static class QueryPurchase implements PurchasesResponseListener {

        private static final String TAG = "java.GooglePlayGetPurchasesTask.QueryPurchase";

        /**
         * Collects the results of every product type and also serves as the lock for all
         * responses.
         */
        private List<Purchase> allPurchaseList = new ArrayList<>();
        private int queryResultCount = 0;
        private QueryPurchaseCallback callback;

        private List<String> productTypes;

        public QueryPurchase(List<String> productTypes) {

            this.productTypes = productTypes;
        }

        public void run(BillingClient billingClient, QueryPurchaseCallback callback) {

            // Stored before any query is sent, so it is set when the first response arrives.
            this.callback = callback;

            for (var productType : productTypes) {
                var params = this.createQueryPurchasesParams(productType);

                billingClient.queryPurchasesAsync(params, this);
            }
        }

        private QueryPurchasesParams createQueryPurchasesParams(String productType) {

            return QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {

            // The lock keeps the list and counter consistent if responses arrive on different
            // threads.
            synchronized (allPurchaseList) {

                switch (billingResult.getResponseCode()) {

                    case BillingClient.BillingResponseCode.OK:

                        allPurchaseList.addAll(purchaseList);
                        break;

                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:

                        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "unavailable"));
                        // Unavailable and disconnected only get their own log messages; like the
                        // default case, they add nothing to the list.
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:

                        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "disconnected"));
                        break;

                    default:

                        GooglePlayLogUtil.logWarn(TAG, GooglePlayLogUtil.getBillingResultLogMessage(billingResult, "queryPurchases failed"));
                        break;
                }

                // With three types, the third response of any outcome calls the callback with
                // whatever OK results were gathered.
                queryResultCount++;

                // 商品の取得を全て行ったらcompleteをコール
                if (queryResultCount == productTypes.size()) {
                    callback.call(allPurchaseList);
                }
            }
        }
    }

    /**
     * Receives the combined purchase list once, after all product types have responded.
     */
    public interface QueryPurchaseCallback {
        void call(List<Purchase> purchases);
    }
}
