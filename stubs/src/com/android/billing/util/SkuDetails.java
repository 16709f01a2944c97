package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for a product's details, read from the store's JSON. */
public class SkuDetails {
	JSONObject json;

	/**
	 * Takes no item type and has no getType, unlike the sample helper.
	 */
	public SkuDetails(String jsonString) throws JSONException {
		json = new JSONObject(jsonString);
	}

	public String getSku() { return json.optString("productId"); }
	public String getTitle() { return json.optString("title"); }
	public String getDescription() { return json.optString("description"); }
	public String getPrice() { return json.optString("price"); }
	public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
	public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
}
