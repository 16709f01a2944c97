/*
 * Keeps one process-wide map from SKU string to SkuDetails, reached only through static methods
 * whose bodies are native, so all callers share the same cache.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.SkuDetails;
import com.yhnvfpgemo.gqfsujPGfpZ;

import java.util.Collection;
import java.util.HashMap;

/**
 * Cache of SkuDetails.
 */
public class SkuDetailsCache {
    /**
     * Static and final, so this single map instance lives as long as the class and is never
     * replaced, only changed through the native methods.
     */
    private static final HashMap<String, SkuDetails> skusWithSkuDetails;
    static {
        gqfsujPGfpZ.classesab0(40);
        skusWithSkuDetails = new HashMap<>();
    }

    public static native void clear();
    public static native SkuDetails get(String sku);
    public static native Collection<SkuDetails> getValues();
    public static native void putAll(Collection<SkuDetails> skuDetails);
}
