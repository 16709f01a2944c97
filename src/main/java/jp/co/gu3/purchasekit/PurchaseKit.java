package jp.co.gu3.purchasekit;

import android.app.Activity;

import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;

/**
 * Static facade over one billing service per process. currentActivity must be set before init.
 */
public class PurchaseKit {
	static Activity currentActivity = null;
	static Service service = null;
	static boolean locked = false;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void init() {
		service = new GooglePlayService(currentActivity);
	}

	public static Service getService() {
		return service;
	}

	// Returns false while a purchase holds the lock.
	public static synchronized boolean lock() {
		if (locked) {
			return false;
		}
		locked = true;
		return true;
	}

	public static synchronized void unlock() {
		locked = false;
	}
}
