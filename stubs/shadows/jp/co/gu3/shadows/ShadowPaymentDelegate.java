/*
 * Records each Delegate callback in NativeCalls; casting arrays to Object keeps each a single
 * argument.
 */
package jp.co.gu3.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.gu3.payment.Delegate;
import jp.co.gu3.payment.ProductData;
import jp.co.gu3.payment.PurchaseData;

/** Stand-in for the game's native callbacks of payment.Delegate: records each call in NativeCalls. */
@Implements(Delegate.class)
public class ShadowPaymentDelegate {
	@Implementation
	protected static void callbackMessage(String message, int type) {
		NativeCalls.record("payment.callbackMessage", message, type);
	}

	@Implementation
	protected static void updateProductDetails(ProductData[] product) {
		NativeCalls.record("payment.updateProductDetails", (Object) product);
	}

	@Implementation
	protected static void purchaseSucceeded(PurchaseData[] purchase) {
		NativeCalls.record("payment.purchaseSucceeded", (Object) purchase);
	}

	@Implementation
	protected static void purchaseFinished(boolean isSuccess) {
		NativeCalls.record("payment.purchaseFinished", isSuccess);
	}
}
