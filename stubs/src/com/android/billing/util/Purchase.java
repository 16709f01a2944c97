package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for a purchase: the store's purchase JSON and its signature. */
public class Purchase {
	String originalJson;
	String signature;
	String orderId;
	String sku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.orderId = json.optString("orderId");
		// A missing productId throws JSONException here, where the sample billing helper's
		// Purchase reads it with optString.
		this.sku = json.getString("productId");
	}

	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public String getSignature() { return signature; }
	public String getOriginalJson() { return originalJson; }

	@Override
	public String toString() { return "PurchaseInfo:" + originalJson; }
}
