package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ProductDetailsCache {

	/**
	 * Keyed by product id. Every access locks on this map.
	 */
	private static final HashMap<String, ProductDetails> productsWithDetails = new HashMap<String, ProductDetails>();

	//// public api ////

	public static void clear() {
		synchronized (productsWithDetails) {
			productsWithDetails.clear();
		}
	}

	public static ProductDetails get(String productId) {
		synchronized (productsWithDetails) {
			return productsWithDetails.get(productId);
		}
	}

	/**
	 * Returns a new list, so callers can iterate it outside the lock.
	 */
	public static Collection<ProductDetails> getValues() {
		synchronized (productsWithDetails) {
			return new ArrayList<ProductDetails>(productsWithDetails.values());
		}
	}

	public static void putAll(Collection<ProductDetails> productDetails) {
		synchronized (productsWithDetails) {
			for (ProductDetails details : productDetails) {
				productsWithDetails.put(details.getProductId(), details);
			}
		}
	}
}
