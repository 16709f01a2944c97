/*
 * Records each purchasekit Delegate callback with its arguments, in order, in NativeCalls.
 */
package jp.co.gu3.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;

/** Stand-in for the game's native callbacks of purchasekit.Delegate: records each call in NativeCalls. */
@Implements(Delegate.class)
public class ShadowPurchaseKitDelegate {
	@Implementation
	protected static void log(int level, String place, String message) {
		NativeCalls.record("purchasekit.log", level, place, message);
	}

	@Implementation
	protected static void purchaseSucceeded(int result, GooglePlayPurchaseData[] purchases) {
		NativeCalls.record("purchasekit.purchaseSucceeded", result, purchases);
	}

	@Implementation
	protected static void purchaseFailed(int result) {
		NativeCalls.record("purchasekit.purchaseFailed", result);
	}
}
