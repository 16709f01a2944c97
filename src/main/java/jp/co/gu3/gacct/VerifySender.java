/*
 * Handles a purchase verification reply: it reads the coin balances and the verified transaction
 * id, consumes that purchase through PaymentKit, and hands the balances with a PurchaseData to
 * native code.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;

import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.payment.PurchaseData;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class VerifySender extends AbstractSender {
	String productId = null;

	public VerifySender(int version, String url, String token, ArrayList<BasicNameValuePair> parameters, JSONObject jo, String productId) {
		super(version, url, token, parameters, jo);
		
		this.productId = productId;
	}

	@Override
	public void onSucceeded(JSONObject jo) throws JSONException {
		String orderId = jo.getString("success_transaction_id");
		int freeCoin = jo.getInt("current_free_coin");
		int paidCoin = jo.getInt("current_paid_coin");
		int addFree = jo.getInt("additional_free_coin");
		int addPaid = jo.getInt("additional_paid_coin");

		// Consumption is requested before native code hears of success; consumeProduct does
		// nothing unless this id is still in PaymentKit's ledger of unconsumed purchases.
		PaymentKit.consumeProduct(orderId);

		PurchaseData purchase = new PurchaseData();
		purchase.productId = productId;
		purchase.orderId = orderId;
		purchase.data = null;
		purchase.signature = null;

		onSucceeded(freeCoin, paidCoin, addFree, addPaid, purchase);
	}

	public native void onSucceeded(int freeCoin, int paidCoin, int addFreeCoin, int addPaidCoin, PurchaseData purchaseData);
	@Override
	public native void onFailure(int status, String message);
}
