package jp.co.gu3.purchasekit;

import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;

// The game's native callbacks.
public class Delegate {
	// level 0 is info, 1 is warning.
	public static native void log(int level, String place, String message);
	public static native void purchaseSucceeded(int result, GooglePlayPurchaseData[] purchases);
	public static native void purchaseFailed(int result);
}
