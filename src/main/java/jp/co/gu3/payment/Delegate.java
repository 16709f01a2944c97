/*
 * Bridges billing results to native code. The public overloads convert billing-library objects
 * into plain PurchaseData and ProductData arrays and pass them to the native methods of the same
 * names.
 */
package jp.co.gu3.payment;

import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

public class Delegate {

	static public void callbackMessage(String message, DelegateType type) {
		// Native code receives the enum's ordinal, so reordering the DelegateType constants
		// changes the numbers it sees.
		callbackMessage(message, type.ordinal());
	}

	static native void callbackMessage(String message, int type);
	static native void updateProductDetails(ProductData[] product);
	static native void purchaseSucceeded(PurchaseData[] purchase);
	static native void purchaseFinished(boolean isSuccess);

	static public void purchaseSucceeded(Purchase[] purchases) {
		PurchaseData[] purchase = new PurchaseData[purchases.length];

		// Each purchase is also recorded in PaymentKit's ledger under its order id, so a later
		// consumeProduct can find it; a repeated order id replaces the earlier entry.
		synchronized (PaymentKit.orderedPurchases) {
			for (int index = 0; index < purchases.length; ++index) {
				Purchase in = purchases[index];
				PaymentKit.orderedPurchases.put(in.getOrderId(), in);

				PurchaseData out = new PurchaseData();
				out.orderId = in.getOrderId();
				out.productId = in.getSku();
				out.signature = in.getSignature();
				// The original JSON is sent Base64-encoded with no line breaks, from its bytes in
				// the platform default charset.
				out.data = Base64.encodeToString(in.getOriginalJson().getBytes(), Base64.NO_WRAP);

				purchase[index] = out;
			}
		}
		purchaseSucceeded(purchase);
	}

	static public void updateProductDetails(SkuDetails[] skuDetails) {
		ProductData[] product = new ProductData[skuDetails.length];

		for (int index = 0; index < skuDetails.length; ++index) {
			SkuDetails detail = skuDetails[index];
			ProductData data = new ProductData();
			// Strip the trailing parenthesized suffix from the title.
			data.localizedTitle = PaymentKit.titleSuffixRegex.matcher(detail.getTitle()).replaceAll("");
			data.localizedDescription = detail.getDescription();
			data.localizedPrice = detail.getPrice();
			// Converts micros to units, e.g. 1990000 becomes 1.99.
			data.price = detail.getPriceAmountMicros() / 1000000f;
			data.id = detail.getSku();
			data.currency = detail.getPriceCurrencyCode();
			product[index] = data;
		}
		updateProductDetails(product);
	}
}
