package com.android.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for an inventory: product details and owned purchases, each keyed by product id. */
public class Inventory {
	/**
	 * Keeps add order for the getAll lists, unlike the sample helper's HashMaps.
	 */
	final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public synchronized void addSkuDetails(SkuDetails details) { skuDetails.put(details.getSku(), details); }
	public synchronized void addPurchase(Purchase purchase) { purchases.put(purchase.getSku(), purchase); }
	public synchronized List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(skuDetails.values()); }
	public synchronized List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(purchases.values()); }
}
