package jp.co.gu3.shadows;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.gu3.payment.PurchaseData;

/**
 * Stand-in for the game's native callbacks of gacct.VerifySender: records each call in NativeCalls. It
 * extends the AsyncTask shadow, since a sender is an AsyncTask.
 */
@Implements(className = "jp.co.gu3.gacct.VerifySender")
public class ShadowVerifySender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
	@Implementation
	public void onSucceeded(int freeCoin, int paidCoin, int addFreeCoin, int addPaidCoin, PurchaseData purchaseData) {
		NativeCalls.record("VerifySender.onSucceeded", freeCoin, paidCoin, addFreeCoin, addPaidCoin, purchaseData);
	}

	@Implementation
	public void onFailure(int status, String message) {
		NativeCalls.record("VerifySender.onFailure", status, message);
	}
}
