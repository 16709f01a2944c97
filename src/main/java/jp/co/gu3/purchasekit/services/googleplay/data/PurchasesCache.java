/*
 * Holds Play purchases process-wide, keyed by product ID, through static methods that all lock the
 * same map. putAll stores each purchase under its first product ID, and a later purchase replaces
 * an earlier one with the same ID. get and remove work on single IDs. getPurchasedValues returns a
 * fresh list holding only purchases in the PURCHASED state.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

public class PurchasesCache {

	private static final String TAG = "java.PurchasesCache";

	/**
	 * The map object also serves as the lock for every method.
	 */
	private static final HashMap<String, Purchase> productsWithPurchases = new HashMap<String, Purchase>();

	//// public api ////

	public static Purchase get(String productId) {
		synchronized (productsWithPurchases) {
			return productsWithPurchases.get(productId);
		}
	}

	public static List<Purchase> getPurchasedValues() {
		synchronized (productsWithPurchases) {
			List<Purchase> purchases = new ArrayList<Purchase>();
			for (Purchase purchase : productsWithPurchases.values()) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					purchases.add(purchase);
				}
			}
			// The caller gets a new list, so changing it does not alter the cache.
			return purchases;
		}
	}

	public static void putAll(Collection<Purchase> purchases) {
		synchronized (productsWithPurchases) {
			for (Purchase purchase : purchases) {
				List<String> products = purchase.getProducts();

				// NOTE:通常はproductIdは1件のみ

				if (products.isEmpty()) {
					GooglePlayLogUtil.logWarn(TAG, "products is empty - orderId: " + purchase.getOrderId());
					// Purchases with no product IDs are skipped and not cached.
					continue;
				}

				if (products.size() > 1) {
					GooglePlayLogUtil.logWarn(TAG, "products is more than one - orderIds: " + TextUtils.join(", ", products));
				}

				// 同じproductIdのものがあった場合は上書きする
				String productId = products.get(0);
				productsWithPurchases.put(productId, purchase);
			}
		}
	}

	public static void remove(String productId) {
		synchronized (productsWithPurchases) {
			productsWithPurchases.remove(productId);
		}
	}
}
