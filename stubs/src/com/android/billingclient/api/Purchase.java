package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's purchase, read from JSON with orderId, productId, purchaseToken,
 * purchaseTime, acknowledged and purchaseState (a PurchaseState value; PURCHASED when absent).
 */
public final class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public String getOrderId() { return json.optString("orderId"); }
	public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }
	public String getPurchaseToken() { return json.optString("purchaseToken"); }
	public long getPurchaseTime() { return json.optLong("purchaseTime"); }
	public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }
	/**
	 * Gives the stored value as is; Play Billing's turns 4 into PENDING and any other value into
	 * PURCHASED.
	 */
	public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }
	public String getSignature() { return signature; }
	public String getOriginalJson() { return originalJson; }
}
