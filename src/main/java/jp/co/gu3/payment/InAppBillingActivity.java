/*
 * Reads productId and payload from its intent and starts the flow. It finishes at once when that
 * cannot go on; otherwise it waits for the store's result.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one purchase flow started by PaymentKit.startPayment, then finishes.
 */
public class InAppBillingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The || short-circuits, so isProcessing is read only after launchPurchaseFlow has
		// returned true.
		if (!PaymentKit.launchPurchaseFlow(this, intent.getStringExtra("productId"), intent.getStringExtra("payload")) || !PaymentKit.isProcessing) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PaymentKit.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
