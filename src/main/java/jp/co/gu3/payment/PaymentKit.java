/*
 * Keeps in-app billing state in static fields, driven from native code in order.
 * setCurrentActivity comes first, then init to set up a billing helper, then queryInventory to
 * load product details and owned purchases into orderedPurchases. A purchase then starts with
 * startPayment or startPaymentOnMainActivity. Each result goes out through Delegate, and each
 * successful purchase stays in the ledger until consumeProduct consumes it, so resumePayment can
 * report it again. Activity results must reach onActivityResult, either from the caller or through
 * the ActivityController proxy that init can register.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import static com.android.billing.util.IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
import static com.android.billing.util.IabHelper.BILLING_RESPONSE_RESULT_OK;
import static com.android.billing.util.IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PaymentKit {

	/**
	 * Needs whitespace before the '(' and matches greedily to the end of the title, e.g. "100 Gems
	 * (My Game)" becomes "100 Gems" and "A (b) c (d)" becomes "A".
	 */
	static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");

	/**
	 * Null until a setup succeeds, and null again after dispose or a failed re-init;
	 * queryInventory, the startPayment methods and resumePayment do nothing while it is null.
	 */
	public static IabHelper IabHelper = null;

	final static int REQUEST_CODE = 10001;

	/**
	 * True from the launch of a purchase flow until its result arrives or the launch throws; it
	 * refuses a second launch and holds back resumePayment.
	 */
	protected static boolean isProcessing = false;
	/**
	 * Set after a successful purchase so that the next resumePayment reports nothing; that call,
	 * consumeProduct and init each clear it.
	 */
	protected static boolean isResumeBlock = false;

	/**
	 * Ledger of unconsumed purchases keyed by order id; inventory queries and purchase results add
	 * to it, and only onConsumeFinished removes entries.
	 */
	static final HashMap<String, Purchase> orderedPurchases = new HashMap<String, Purchase>();
	static Activity currentActivity = null;
	static public void setCurrentActivity(Activity value) {
		currentActivity = value;
	}
	static public Activity getCurrentActivity() {
		return currentActivity;
	}

	/* 
	 * Obtaining product details 
	 */
	static IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished
		= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("PaymentKit", "finished queryInventory()");
			if (result.isFailure()) {
				Delegate.callbackMessage(result.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
			} else {
				List<SkuDetails> list = inventory.getAllSkuDetails();
				Delegate.updateProductDetails(list.toArray(new SkuDetails[list.size()]));

				// 台帳情報を解析
				synchronized (orderedPurchases) {
					// Owned purchases returned by the query join the ledger, so resumePayment just
					// below reports them.
					for (Purchase purchase : inventory.getAllPurchases()) {
						orderedPurchases.put(purchase.getOrderId(), purchase);
					}
				}

				resumePayment();
			}
		}
	};

	static public void initWithResourceId(String id, boolean isManuallyProxy) {
		String[] values = id.split("/");
		// id has the form type/name, e.g. "string/billing_key" looks up the string resource
		// billing_key in the app's package and uses its text as the key.
		String key = currentActivity.getString(currentActivity.getResources().getIdentifier(values[1], values[0], currentActivity.getPackageName()));
		init(key, isManuallyProxy);
	}
	static public void init(String key, final boolean isManuallyProxy) {
		isProcessing = false;
		isResumeBlock = false;
		final IabHelper helper = new IabHelper(currentActivity, key);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// The previous helper is disposed whatever the result, so a failed re-init leaves
				// no helper at all.
				if (PaymentKit.IabHelper != null) {
					PaymentKit.IabHelper.dispose();
					PaymentKit.IabHelper = null;
				}

				if (result.isSuccess()) {
					PaymentKit.IabHelper = helper;
					if (isManuallyProxy) {
						try {
							// As a proxy, PaymentKit receives ActivityController's forwarded
							// lifecycle calls to the static methods here that match by name and
							// parameters, onActivityResult among them. An error here is only
							// logged, and setup still reports success.
							Class<?> clazz = Class.forName("jp.co.gu3.activity.ActivityController");
							Method method = clazz.getMethod("addProxy", Class.class);
							method.invoke(null, PaymentKit.class);
						} catch (Exception e) {
							String trace = "";
							for (StackTraceElement s : e.getStackTrace())
								trace += s.toString() + "\n";
							Log.e("PaymentKit", e.getMessage());
							Log.e("PaymentKit", trace);
						}
					}
					Delegate.callbackMessage(result.getMessage(), DelegateType.SETUP_SUCCEEDED);
				} else {
					helper.dispose();
					Delegate.callbackMessage(result.getMessage(), DelegateType.SETUP_FAILED);
				}
			}
		});
	}

	static public void dispose() {
		if (IabHelper != null) {
			IabHelper.dispose();
			IabHelper = null;
		}
	}

	static public void queryInventory(String[] productKeys) {
		if (IabHelper != null) {
			final List<String> skus = new ArrayList<String>();
			Collections.addAll(skus, productKeys);
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A throw here is reported as a query failure, and the listener is not
						// called.
						IabHelper.queryInventoryAsync(true, skus, onQueryInventoryFinished);
					} catch (Exception e) {
						Delegate.callbackMessage(e.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
					}
				}
			});
		}
	}

	/*
	 * Making purchases
	 */
	static IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished
		= new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// Both flags are cleared first, so a new purchase can start, and only the OK
				// branch blocks resumePayment again.
				isProcessing = false;
				isResumeBlock = false;
				Log.d("InAppBillingActivity", "onIabPurchaseFinished: " + result.getResponse());
				switch (result.getResponse()) {
					case BILLING_RESPONSE_RESULT_OK:
						synchronized (orderedPurchases) {
							orderedPurchases.put(info.getOrderId(), info);
						}
						isResumeBlock = true;
						Delegate.purchaseSucceeded(new Purchase[]{info});
						break;
					case BILLING_RESPONSE_RESULT_USER_CANCELED:
						Delegate.callbackMessage(result.getMessage(), DelegateType.PURCHASE_CANCELED);
						resumePayment();
						break;
					case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
						Delegate.callbackMessage(result.getMessage(), DelegateType.PURCHASE_ALREADY_OWNED);
						break;
					default:
						Delegate.callbackMessage(result.getMessage(), DelegateType.PURCHASE_FAILED);
				}
				// Runs for every response after the specific callback, passing true only for a
				// successful result.
				Delegate.purchaseFinished(result.isSuccess());
			}
	};

	static public void resumePayment() {
		// The flag below is cleared whether or not anything is reported, so a block covers exactly
		// one call. Right after a successful purchase, the first call reports nothing and the
		// second reports every entry still in the ledger.
		if (IabHelper != null && !isProcessing && !isResumeBlock) {
			Log.d("PaymentKit", "start resumePayment()");
			synchronized (orderedPurchases) {
				if (orderedPurchases.size() > 0) {
					Delegate.purchaseSucceeded(orderedPurchases.values().toArray(new Purchase[orderedPurchases.size()]));
				}
			}
		}
		isResumeBlock = false;
	}

	static public void startPayment(String productId) {
		startPayment(productId, "paymentPayload");
	}
	static public void startPayment(final String productId, final String payload) {
		if (IabHelper != null) {
			// Captured now, so the purchase screen starts from the activity that was current at
			// call time, even if currentActivity changes before the UI thread runs.
			final Activity activity = currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(activity, InAppBillingActivity.class);
					intent.putExtra("productId", productId);
					intent.putExtra("payload", payload);
					activity.startActivity(intent);
				}
			});
		}
	}

	static public void startPaymentOnMainActivity(String productId) {
		startPaymentOnMainActivity(productId, "paymentPayload");
	}
	static public void startPaymentOnMainActivity(String productId, String payload) {
		if (IabHelper != null) {
			// Launches straight from the current activity, with no UI-thread hop as in
			// startPayment.
			launchPurchaseFlow(currentActivity, productId, payload);
		}
	}

	static boolean launchPurchaseFlow(Activity activity, String productId, String payload) {
		boolean result = false;
		if (isProcessing) {
			result = false;
		} else {
			isProcessing = true;
			try {
				IabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, onPurchaseFinished, payload);
				result = true;
			} catch (Exception e) {
				isProcessing = false;
				// On a launch error the flag is cleared and the helper is given a cancelled result
				// for the same request code before the failure is reported.
				IabHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
				Delegate.callbackMessage(e.getMessage(), DelegateType.PURCHASE_FAILED);
			}
		}
		return result;
	}

	/*
	 * Consuming products
	 */
	static public void consumeProduct(final String orderId) {
		Log.d("PaymentKit", "start finishedPurchase()");
		synchronized (orderedPurchases) {
			// An order id not in the ledger, such as one already consumed, schedules nothing, but
			// the flag below is still cleared.
			if (orderedPurchases.containsKey(orderId)) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// IllegalStateExceptionの間は1秒毎に再試行する
						try {
							Purchase purchase = orderedPurchases.get(orderId);
							IabHelper.consumeAsync(purchase, onConsumeFinished);
						} catch (IllegalStateException e) {
							Log.e("PaymentKit", "finishedPurchase() " + e.getMessage());
							// The retry is posted, not slept on: the UI thread stays free to end
							// the operation in progress.
							new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
						}
					}
				});
			}
			isResumeBlock = false;
		}
	}
	static IabHelper.OnConsumeFinishedListener onConsumeFinished
		= new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase itemInfo, IabResult result) {
			synchronized (orderedPurchases) {
				// The entry is removed whatever the result, so a consume that fails leaves the
				// ledger until an inventory query adds it back.
				orderedPurchases.remove(itemInfo.getOrderId());
			}
			Log.d("PaymentKit", "consumed " + result + " " + itemInfo);
		}
	};

	/* 
	 * Handling activity results
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the activity result to the helper, which finishes a flow started with
		// REQUEST_CODE by calling onPurchaseFinished.
		IabHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
