package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Billing's client; the Play Store's billing service is not here. Connection
 * answers OK. What the store holds is only what the caller puts here: the product details in
 * catalogue, the owned purchases in owned, the history in history; queries answer responseCode.
 * A billing flow is unpaid (USER_CANCELED to the purchases-updated listener) unless the caller put
 * the product in paid; a paid one becomes owned. Consume removes the purchase.
 */
public class BillingClient {

	public static final class BillingResponseCode {
		public static final int SERVICE_TIMEOUT = -3;
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final Map<String, ProductDetails> catalogue = Collections.synchronizedMap(new LinkedHashMap<String, ProductDetails>());
	public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
	public static final List<PurchaseHistoryRecord> history = Collections.synchronizedList(new ArrayList<PurchaseHistoryRecord>());
	public static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
	public static int responseCode = BillingResponseCode.OK;

	private static int orders = 0;

	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * Accepts a null listener, where Play Billing's build throws IllegalArgumentException
		 * without one; launchBillingFlow here would then fail when it calls that listener.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in response " + code);
	}

	// A product missing from the catalogue counts as in-app.
	private static String typeOf(String productId) {
		ProductDetails details = catalogue.get(productId);
		return details == null ? ProductType.INAPP : details.getProductType();
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Answers OK at once on the calling thread and never reports a disconnection, where Play
	 * Billing's answers later on the main thread.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
	}

	/**
	 * The queries and consumeAsync here answer before they return and ignore isReady, where Play
	 * Billing's answer asynchronously and give SERVICE_DISCONNECTED when not connected.
	 */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> found = new ArrayList<ProductDetails>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			ProductDetails details = catalogue.get(product.productId);
			if (responseCode == BillingResponseCode.OK && details != null && details.getProductType().equals(product.productType)) {
				found.add(details);
			}
		}
		responseListener.onProductDetailsResponse(result(responseCode), found);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		List<Purchase> found = new ArrayList<Purchase>();
		synchronized (owned) {
			for (Purchase purchase : owned) {
				if (responseCode == BillingResponseCode.OK && typeOf(purchase.getProducts().get(0)).equals(params.productType)) {
					found.add(purchase);
				}
			}
		}
		responseListener.onQueryPurchasesResponse(result(responseCode), found);
	}

	/**
	 * Returns all of history whatever productType is asked for.
	 */
	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
		responseListener.onPurchaseHistoryResponse(result(responseCode), new ArrayList<PurchaseHistoryRecord>(history));
	}

	/**
	 * No purchase screen shows: the listener hears the outcome before this method returns.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		if (!paid.contains(productId)) {
			listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
			return result(BillingResponseCode.OK);
		}
		Purchase purchase;
		try {
			int order = ++orders;
			purchase = new Purchase(new JSONObject()
					.put("orderId", "GPA.stand-in." + order)
					.put("productId", productId)
					.put("purchaseToken", "token." + order)
					.put("purchaseTime", System.currentTimeMillis())
					.toString(), "");
		} catch (JSONException e) {
			return result(BillingResponseCode.ERROR);
		}
		owned.add(purchase);
		listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		synchronized (owned) {
			for (Purchase purchase : owned) {
				if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
					owned.remove(purchase);
					responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
					return;
				}
			}
		}
		responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
	}
}
