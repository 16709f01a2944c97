package jp.co.gu3.purchasekit.services.googleplay.data;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A purchase as handed to the game, as payment.PurchaseData: data is the store's JSON in Base64.
 */
public class GooglePlayPurchaseData {
	public String orderId;
	public String productId;
	public String signature;
	public String data;

	//// public api ////

	public static GooglePlayPurchaseData[] toArray(List<Purchase> purchases) {
		GooglePlayPurchaseData[] dataArray = new GooglePlayPurchaseData[purchases.size()];
		for (int i = 0; i < purchases.size(); i++) {
			Purchase purchase = purchases.get(i);
			GooglePlayPurchaseData data = new GooglePlayPurchaseData();
			data.orderId = purchase.getOrderId();
			// PurchasesCache keys a purchase by its first product id too.
			data.productId = purchase.getProducts().get(0);
			data.signature = purchase.getSignature();
			data.data = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
			dataArray[i] = data;
		}
		return dataArray;
	}
}
