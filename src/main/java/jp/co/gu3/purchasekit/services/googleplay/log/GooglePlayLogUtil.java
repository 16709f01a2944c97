/*
 * Formats Google Play billing objects into readable lines and forwards them through Delegate.log;
 * logInfo and logWarn differ only in the level number they pass. Product details are routed by
 * type to a one-time or a subscription formatter. Purchases and history records are printed with
 * their index and formatted purchase time. getBillingResultLogMessage appends a response-code name
 * and the debug message to any text. logPurchaseHistory issues one asynchronous query per product
 * type, so its output arrives later through callbacks and may interleave across types.
 */
package jp.co.gu3.purchasekit.services.googleplay.log;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.gu3.purchasekit.Delegate;

public class GooglePlayLogUtil {

	/**
	 * Locale applied to every date string built by getDateString.
	 */
	private static Locale locale = Locale.JAPAN;

	//// public api ////

	public static void logInfo(String place, String msg) {
		Delegate.log(0, place, msg);
	}

	/**
	 * The data classes use this level for skipped or unexpected products and purchases.
	 */
	public static void logWarn(String place, String msg) {
		Delegate.log(1, place, msg);
	}

	public static void logProductDetailsList(List<ProductDetails> productDetailsList) {
		for (ProductDetails productDetails : productDetailsList) {
			// Types other than INAPP and SUBS produce no output.
			switch (productDetails.getProductType()) {
				case BillingClient.ProductType.INAPP:
					logOneTimePurchaseOfferDetails(productDetails);
					break;
				case BillingClient.ProductType.SUBS:
					logSubscriptionOfferDetails(productDetails);
					break;
			}
		}
	}

	/**
	 * Reached only for INAPP products through logProductDetailsList.
	 */
	private static void logOneTimePurchaseOfferDetails(ProductDetails product) {
		// replace cr
		String description = product.getDescription().replace("\r", "");

		String name = product.getName();
		String productId = product.getProductId();
		String productType = product.getProductType();
		String title = product.getTitle();

		ProductDetails.OneTimePurchaseOfferDetails details = product.getOneTimePurchaseOfferDetails();
		String formattedPrice = details.getFormattedPrice();
		String priceCurrencyCode = details.getPriceCurrencyCode();
		// Micros become a decimal amount, so 120000000 becomes 120.0.
		double priceAmountMicros = (double) details.getPriceAmountMicros() / 1000000;

		String msg = "productId: " + productId + ", productType: " + productType + ", name: " + name + ", description: " + description + ", title: " + title + ", formattedPrice: " + formattedPrice + ", priceCurrencyCode: " + priceCurrencyCode + ", priceAmountMicros: " + priceAmountMicros;
		GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logProductDetailsList", msg);
	}

	private static void logSubscriptionOfferDetails(ProductDetails product) {
		// replace cr
		String description = product.getDescription().replace("\r", "");

		String name = product.getName();
		String productId = product.getProductId();
		String productType = product.getProductType();
		String title = product.getTitle();

		List<String> list = new ArrayList<String>();
		List<ProductDetails.SubscriptionOfferDetails> details = product.getSubscriptionOfferDetails();
		// Every offer and every pricing phase is logged, unlike GooglePlayProductData, which reads
		// only the first of each.
		for (ProductDetails.SubscriptionOfferDetails detail : details) {
			List<String> offerTags = detail.getOfferTags();
			String offerToken = detail.getOfferToken();

			List<String> phases = new ArrayList<String>();
			ProductDetails.PricingPhases pricingPhases = detail.getPricingPhases();
			for (ProductDetails.PricingPhase phase : pricingPhases.getPricingPhaseList()) {
				int billingCycleCount = phase.getBillingCycleCount();
				String billingPeriod = phase.getBillingPeriod();
				String formattedPrice = phase.getFormattedPrice();
				double priceAmountMicros = (double) phase.getPriceAmountMicros() / 1000000;
				String priceCurrencyCode = phase.getPriceCurrencyCode();
				int recurrenceMode = phase.getRecurrenceMode();
				phases.add("(billingCycleCount: " + billingCycleCount + ", billingPeriod: " + billingPeriod + ", formattedPrice: " + formattedPrice + ", priceAmountMicros: " + priceAmountMicros + ", priceCurrencyCode: " + priceCurrencyCode + ", recurrenceMode: " + recurrenceMode + ")");
			}
			// Each offer becomes one parenthesised entry holding its tags, token and nested phase
			// entries, so a product yields a single log line.
			list.add("(offerTags: " + TextUtils.join(", ", offerTags) + ", offerToken: " + offerToken + ", pricingPhaseList: [" + TextUtils.join(",", phases) + "])");
		}
		String msg = "productId: " + productId + ", productType: " + productType + ", name: " + name + ", description: " + description + ", title: " + title + ", subscriptionOfferDetails: [" + TextUtils.join(", ", list) + "]";
		GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logProductDetailsList", msg);
	}

	public static void logPurchaseList(List<Purchase> purchaseList) {
		// Indices count from zero in list order and appear as the [i] prefix of each line.
		for (int i = 0; i < purchaseList.size(); i++) {
			Purchase purchase = purchaseList.get(i);
			int purchaseState = purchase.getPurchaseState();
			// States other than PURCHASED and PENDING keep the UNSPECIFIED_STATE label, and the
			// raw number is printed after it in parentheses.
			String purchaseStateString = "UNSPECIFIED_STATE";
			if (purchaseState == Purchase.PurchaseState.PURCHASED) {
				purchaseStateString = "PURCHASED";
			}
			else if (purchaseState == Purchase.PurchaseState.PENDING) {
				purchaseStateString = "PENDING";
			}
			String products = TextUtils.join(",", purchase.getProducts());
			String date = GooglePlayLogUtil.getDateString(purchase.getPurchaseTime());
			String msg = "[" + i + "] productId: [" + products + "], orderId: " + purchase.getOrderId() + ", isAcknowledged: " + purchase.isAcknowledged() + ", purchaseState: " + purchaseStateString + "(" + purchaseState + "), date: " + date;
			GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logPurchaseList", msg);
		}
	}

	public static void logPurchaseHistory(BillingClient billingClient, List<String> productTypeList) {
		for (String productType : productTypeList) {
			QueryPurchaseHistoryParams historyParams = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
			// The listener captures productType, so each callback labels its lines with the type
			// it was queried for.
			billingClient.queryPurchaseHistoryAsync(historyParams, new PurchaseHistoryResponseListener() {
				@Override
				public void onPurchaseHistoryResponse(
					BillingResult billingResult, List<PurchaseHistoryRecord> list) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// An OK result with no records logs a single no-history line for that
						// type.
						if (list.size() == 0) {
							String msg = "[" + productType + "] no purchase history";
							GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logPurchaseHistory", msg);
						}
						else {
							// At most the first ten records are printed, plus the last one when
							// there are more; with 25 records, indices 0 to 9 and 24 are logged.
							int maxCount = 10;
							int size = list.size();
							int count = size > maxCount ? maxCount : size;

							for (int i = 0; i < count; i++) {
								PurchaseHistoryRecord history = list.get(i);
								String date = GooglePlayLogUtil.getDateString(history.getPurchaseTime());
								String msg = "[" + productType + "][" + i + "] " + date + " " + history.getOriginalJson();
								GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logPurchaseHistory", msg);
							}

							if (size > maxCount) {
								// Here i is the last index, so the extra line shows the final
								// record with its real position.
								int i = size - 1;
								PurchaseHistoryRecord history = list.get(i);
								String date = GooglePlayLogUtil.getDateString(history.getPurchaseTime());
								String msg = "[" + productType + "][" + i + "] " + date + " " + history.getOriginalJson();
								GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logPurchaseHistory", msg);
							}
						}
					}
					else {
						// Failures are logged at info level, not warn, with the response
						// description appended.
						String msg1 = "[" + productType + "] queryPurchaseHistory failed";
						String msg2 = GooglePlayLogUtil.getBillingResultLogMessage(billingResult, msg1);
						GooglePlayLogUtil.logInfo("java.GooglePlayLogUtil.logPurchaseHistory", msg2);
					}
				}
			});
		}
	}

	/**
	 * Appends the response name, the numeric code and the debug message, giving text such as
	 * "query failed [response=OK(0), message=...]".
	 */
	public static String getBillingResultLogMessage(BillingResult billingResult, String msg) {
		int responseCode = billingResult.getResponseCode();
		String responseCodeString = getResponseDescription(responseCode);
		String debugMessage = billingResult.getDebugMessage();
		return msg + " [response=" + responseCodeString + ", message=" + debugMessage + "]";
	}

	/**
	 * Codes outside the listed constants print as "unknown", and every result ends with the
	 * numeric code in parentheses.
	 */
	private static String getResponseDescription(int responseCode) {
		String msg = "unknown";
		switch (responseCode) {
			case BillingClient.BillingResponseCode.ERROR:
				msg = "ERROR";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				msg = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				msg = "USER_CANCELED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				msg = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				msg = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				msg = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				msg = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				msg = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.OK:
				msg = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				msg = "SERVICE_TIMEOUT";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				msg = "FEATURE_NOT_SUPPORTED";
				break;
			default:
				break;
		}
		return msg + "(" + responseCode + ")";
	}

	private static String getDateString(long millis) {
		// A new formatter is made on each call instead of sharing one, since SimpleDateFormat is
		// not thread-safe and history callbacks arrive asynchronously. The quoted 'Z' prints as a
		// literal letter, and the time uses the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
		return dateFormat.format(new Date(millis));
	}
}
