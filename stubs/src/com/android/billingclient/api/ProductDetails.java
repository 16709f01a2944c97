package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's product details, read from JSON whose keys are the getters' names
 * (productId, type, title, name, description, oneTimePurchaseOfferDetails, and
 * subscriptionOfferDetails: offers of offerToken, offerTags and pricingPhases).
 */
public final class ProductDetails {
	private final JSONObject json;

	/**
	 * Public here but package-private in Play Billing, and it accepts any JSON object, even one
	 * without productId or type, which Play Billing's rejects with IllegalArgumentException; the
	 * string getters then answer an empty string.
	 */
	public ProductDetails(String jsonString) throws JSONException {
		json = new JSONObject(jsonString);
	}

	public String getProductId() { return json.optString("productId"); }
	public String getProductType() { return json.optString("type"); }
	public String getTitle() { return json.optString("title"); }
	public String getName() { return json.optString("name"); }
	public String getDescription() { return json.optString("description"); }

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
		return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
		if (offers == null) return null;
		List<SubscriptionOfferDetails> list = new ArrayList<SubscriptionOfferDetails>();
		for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
		return list;
	}

	/** A price: formattedPrice, priceAmountMicros and priceCurrencyCode. */
	static class Price {
		final JSONObject json;

		Price(JSONObject json) { this.json = json; }

		public String getFormattedPrice() { return json.optString("formattedPrice"); }
		public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
		public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
	}

	public static final class OneTimePurchaseOfferDetails extends Price {
		OneTimePurchaseOfferDetails(JSONObject json) { super(json); }
	}

	public static final class PricingPhase extends Price {
		PricingPhase(JSONObject json) { super(json); }

		public String getBillingPeriod() { return json.optString("billingPeriod"); }
		public int getBillingCycleCount() { return json.optInt("billingCycleCount"); }
		public int getRecurrenceMode() { return json.optInt("recurrenceMode"); }
	}

	public static final class PricingPhases {
		private final List<PricingPhase> pricingPhaseList = new ArrayList<PricingPhase>();

		PricingPhases(JSONArray phases) {
			for (int i = 0; phases != null && i < phases.length(); i++) pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
		}

		public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
	}

	public static final class SubscriptionOfferDetails {
		private final JSONObject json;

		SubscriptionOfferDetails(JSONObject json) { this.json = json; }

		public String getOfferToken() { return json.optString("offerToken"); }
		public PricingPhases getPricingPhases() { return new PricingPhases(json.optJSONArray("pricingPhases")); }

		public List<String> getOfferTags() {
			List<String> tags = new ArrayList<String>();
			JSONArray array = json.optJSONArray("offerTags");
			for (int i = 0; array != null && i < array.length(); i++) tags.add(array.optString(i));
			return tags;
		}
	}
}
