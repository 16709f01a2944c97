/*
 * Converts Google Play billing product details into the shared Product model. toArray builds one
 * object per product through the private constructor. The constructor copies id, title,
 * description and type. It then fills the price fields from the one-time offer, or from the first
 * pricing phase of the first subscription offer. Subscriptions whose price cannot be read are
 * dropped.
 */
package jp.co.gu3.purchasekit.services.googleplay.data;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.services.googleplay.log.GooglePlayLogUtil;

public class GooglePlayProductData extends Product {

	private static final String TAG = "java.GooglePlayProductData";

	//// regex ////

	private static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");

	//// constructor ////

	private GooglePlayProductData(ProductDetails product) {
		this.id = product.getProductId();
		this.localizedTitle = titleSuffixRegex.matcher(product.getTitle()).replaceAll("");
		this.localizedDescription = product.getDescription();
		this.type = product.getProductType();

		// Product types other than INAPP and SUBS keep only id, title, description and type, and
		// toArray still returns them.
		switch (this.type) {
			case BillingClient.ProductType.INAPP:
				ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = product.getOneTimePurchaseOfferDetails();
				this.localizedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
				this.currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
				// Micros are divided by one million, so 1990000 micros becomes a price of 1.99.
				this.price = (double) oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000;
				break;
			case BillingClient.ProductType.SUBS:
				List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = product.getSubscriptionOfferDetails();
				if (subscriptionDetails != null && !subscriptionDetails.isEmpty()) {
					// オファー詳細は最初の1件のみ使用する
					ProductDetails.PricingPhases pricingPhases = subscriptionDetails.get(0).getPricingPhases();
					List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
					if (pricingPhaseList != null && !pricingPhaseList.isEmpty()) {
						// 支払い詳細も最初の1件のみ使用する
						ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
						this.localizedPrice = pricingPhase.getFormattedPrice();
						this.currency = pricingPhase.getPriceCurrencyCode();
						this.price = (double) pricingPhase.getPriceAmountMicros() / 1000000;
						// The billing period is set only for subscriptions; one-time products
						// leave it unset.
						this.subscriptionPeriod = pricingPhase.getBillingPeriod();
					}
					else {
						// Leaving localizedPrice null in either else branch is what makes toArray
						// skip this subscription.
						String maybeEmpty = (pricingPhaseList != null) ? "empty" : "null";
						GooglePlayLogUtil.logWarn(TAG, "pricingPhases is " + maybeEmpty + " - productId: " + this.id);
					}
				}
				else {
					String maybeEmpty = (subscriptionDetails != null) ? "empty" : "null";
					GooglePlayLogUtil.logWarn(TAG, "subscriptionDetails is " + maybeEmpty + " - productId: " + this.id);
				}
				break;
		}
	}

	//// public api ////

	public static GooglePlayProductData[] toArray(Collection<ProductDetails> productDetailsList) {
		// A null collection yields an empty array rather than null.
		if (productDetailsList == null) return new GooglePlayProductData[0];

		ArrayList<GooglePlayProductData> dataArray = new ArrayList<GooglePlayProductData>();
		for (ProductDetails product : productDetailsList) {
			GooglePlayProductData data = new GooglePlayProductData(product);
			// Subscriptions without a readable first pricing phase are left out, so the result can
			// be shorter than the input.
			if (BillingClient.ProductType.SUBS.equals(data.type) && data.localizedPrice == null) {
				continue;
			}
			dataArray.add(data);
		}

		return dataArray.toArray(new GooglePlayProductData[0]);
	}
}
