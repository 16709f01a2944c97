package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Play Billing's purchase history record, read from JSON with purchaseTime. */
public final class PurchaseHistoryRecord {
	private final String originalJson;
	private final long purchaseTime;

	public PurchaseHistoryRecord(String jsonPurchaseInfo) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.purchaseTime = new JSONObject(jsonPurchaseInfo).optLong("purchaseTime");
	}

	public long getPurchaseTime() { return purchaseTime; }
	public String getOriginalJson() { return originalJson; }
}
