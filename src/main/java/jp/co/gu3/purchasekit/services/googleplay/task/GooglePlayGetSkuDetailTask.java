/*
 * Holds the inputs and progress state for a billing task that looks up SkuDetails for a list of
 * SKU strings and reports them to a Service listener. The run, parameter-building, completion and
 * failure methods are native. An inner response listener pairs a handler with one SKU type,
 * matching the SKU-type argument taken when building query parameters.
 */
package jp.co.gu3.purchasekit.services.googleplay.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.yhnvfpgemo.gqfsujPGfpZ;

import java.util.List;

import jp.co.gu3.purchasekit.Service;
import jp.co.gu3.purchasekit.services.googleplay.BillingClientHandler;

public class GooglePlayGetSkuDetailTask implements IBillingClientTask {
    private static final String TAG = "java." + GooglePlayGetSkuDetailTask.class.getSimpleName();
    /**
     * Starts at zero; no Java code here reads or writes it, so only the native methods can change
     * it.
     */
    private int skuTypeCount = 0;
    private BillingClientHandler handler;
    private String[] skuList;
    private Service.OnSkuDetailsResponseListener listener;
    /**
     * Both flags start false, and only the native methods can set them.
     */
    private boolean failed = false;
    private boolean unavailable = false;

    static {
        gqfsujPGfpZ.classesab0(18);
    }

    /**
     * Stores the array and listener exactly as passed, with no copy or null check; the handler is
     * left unset here because run receives it.
     */
    public GooglePlayGetSkuDetailTask(String[] skuList, Service.OnSkuDetailsResponseListener listener) {
        this.skuList = skuList;
        this.listener = listener;
    }

    @Override
    public native void run(BillingClientHandler handler, BillingClient billingClient);

    private native SkuDetailsParams createSkuDetailsParams(final @BillingClient.SkuType String skuType);
    private native void complete();

    @Override
    public native void failed(BillingResult responseCode);

    /**
     * A non-static inner class, so each instance is bound to its enclosing task and can reach that
     * task's fields.
     */
    private class InnerSkuDetailsResponseListener implements SkuDetailsResponseListener{
        private BillingClientHandler handler;
        private String skuType;

        static {
            gqfsujPGfpZ.classesab0(33);
        }

        InnerSkuDetailsResponseListener(BillingClientHandler handler, String skuType){
            this.handler = handler;
            this.skuType = skuType;
        }
        @Override
        public native void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }
}
