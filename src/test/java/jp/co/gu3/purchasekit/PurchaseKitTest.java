/*
 * Tests PurchaseKit's Google Play service against BillingClient's static catalogue, owned
 * purchases, paid set and response code, which setUp resets before every test. Results reach the
 * tests in two ways: getSkuDetails hands them to a lambda that appends to results, while
 * purchases, failures and logs are shadowed Delegate calls in NativeCalls. A purchase holds
 * PurchaseKit's lock; tests take it with lock() and expect true to show that a flow released it.
 */
package jp.co.gu3.purchasekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.purchasekit.services.googleplay.GoogleProductData;
import jp.co.gu3.purchasekit.services.googleplay.GooglePlayService;
import jp.co.gu3.purchasekit.services.googleplay.InAppBillingActivity;
import jp.co.gu3.purchasekit.services.googleplay.data.GooglePlayPurchaseData;
import jp.co.gu3.purchasekit.services.googleplay.data.PurchasesCache;
import jp.co.gu3.shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class PurchaseKitTest {
	/**
	 * Three catalogue entries: a one-time product, a subscription whose first offer starts with a
	 * weekly phase before the monthly one, and a subscription with no offer, which the product
	 * list drops.
	 */
	static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem Pack (Punk)\",\"description\":\"100 gems\","
			+ "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}";
	static final String PASS = "{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Pass\",\"description\":\"monthly\","
			+ "\"subscriptionOfferDetails\":[{\"offerToken\":\"first\",\"pricingPhases\":["
			+ "{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\"},"
			+ "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\"}]},"
			+ "{\"offerToken\":\"second\",\"pricingPhases\":[{\"formattedPrice\":\"$9.99\",\"billingPeriod\":\"P1Y\"}]}]}";
	static final String OLD = "{\"productId\":\"old\",\"type\":\"subs\",\"title\":\"Old\",\"description\":\"\",\"subscriptionOfferDetails\":[]}";

	Activity main;
	final List<Object[]> results = new ArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BillingClient.catalogue.clear();
		BillingClient.owned.clear();
		BillingClient.paid.clear();
		BillingClient.responseCode = BillingClient.BillingResponseCode.OK;
		for (String json : new String[]{GEM, PASS, OLD}) {
			ProductDetails details = new ProductDetails(json);
			BillingClient.catalogue.put(details.getProductId(), details);
		}
		// Dropping the cached gem purchase and freeing the lock, then init after the activity is
		// set, gives each test a fresh service; calls made during init are cleared next.
		PurchasesCache.remove("gem");
		PurchaseKit.unlock();
		PurchaseKit.setCurrentActivity(main);
		PurchaseKit.init();
		NativeCalls.calls.clear();
	}

	void getSkuDetails() {
		PurchaseKit.getService().getSkuDetails(new String[]{"gem", "pass", "old"},
				(result, message, products) -> results.add(new Object[]{result, products}));
	}

	@Test
	public void productDetails() {
		getSkuDetails();
		assertEquals(0, results.get(0)[0]);
		Product[] products = (Product[]) results.get(0)[1];
		assertEquals("no offer, dropped", 2, products.length);
		// The order of the two products is not fixed, so each is found by its id.
		Product gem = products[0].id.equals("gem") ? products[0] : products[1];
		Product pass = products[0].id.equals("pass") ? products[0] : products[1];
		assertEquals("Gem Pack", gem.localizedTitle);
		// 1990000 micros give 1.99.
		assertEquals(1.99, gem.price, 1e-9);
		// A subscription takes price and period from the first phase of its first offer: $0.99 and
		// P1W, not the monthly $4.99.
		assertEquals("$0.99", pass.localizedPrice);
		assertEquals("P1W", pass.subscriptionPeriod);

		BillingClient.responseCode = BillingClient.BillingResponseCode.ERROR;
		getSkuDetails();
		BillingClient.responseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
		getSkuDetails();
		// ERROR maps to result 1 and BILLING_UNAVAILABLE to result 2, each with no products.
		assertEquals(Arrays.asList(1, null), Arrays.asList(results.get(1)));
		assertEquals(Arrays.asList(2, null), Arrays.asList(results.get(2)));
		List<Object[]> logs = NativeCalls.of("purchasekit.log");
		// The first log, at level 1, comes from building product data in the first query, the last
		// from the product detail task of the failed queries.
		assertEquals(Arrays.asList(1, "java.GooglePlayProductData"), Arrays.asList(logs.get(0)).subList(0, 2));
		assertEquals(Arrays.asList(1, "java.GooglePlayGetProductDetailTask"), Arrays.asList(logs.get(logs.size() - 1)).subList(0, 2));
	}

	@Test
	public void purchasesPaidUnpaidAndConsumed() {
		getSkuDetails();
		// Listing gem in paid makes its flow succeed; pass, not listed, ends as USER_CANCELED, and
		// an unknown id ends as ITEM_UNAVAILABLE.
		BillingClient.paid.add("gem");
		PurchaseKit.getService().purchase("gem");
		Object[] succeeded = NativeCalls.of("purchasekit.purchaseSucceeded").get(0);
		assertEquals(0, succeeded[0]);
		assertEquals("gem", ((GooglePlayPurchaseData[]) succeeded[1])[0].productId);
		assertTrue("unlocked", PurchaseKit.lock());
		// Frees the lock taken by the check above so the next purchases can run.
		PurchaseKit.unlock();

		PurchaseKit.getService().purchase("pass");
		PurchaseKit.getService().purchase("unknown");
		assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, NativeCalls.of("purchasekit.purchaseFailed").get(0)[0]);
		assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, NativeCalls.of("purchasekit.purchaseFailed").get(1)[0]);
		assertTrue("unlocked", PurchaseKit.lock());

		// consume removes the purchase from owned and its entry from PurchasesCache.
		PurchaseKit.getService().consume("gem");
		assertTrue(BillingClient.owned.isEmpty());
		assertNull(PurchasesCache.get("gem"));
	}

	@Test
	public void restore() throws Exception {
		PurchaseKit.getService().restore();
		// With nothing owned, restore reports a failure with result 48 and no success, as get(0)
		// below finding GPA.7 shows.
		assertEquals(48, NativeCalls.of("purchasekit.purchaseFailed").get(0)[0]);

		BillingClient.owned.add(new Purchase("{\"orderId\":\"GPA.7\",\"productId\":\"gem\",\"purchaseToken\":\"t7\"}", "sig"));
		PurchaseKit.getService().restore();
		Object[] restored = NativeCalls.of("purchasekit.purchaseSucceeded").get(0);
		assertEquals("GPA.7", ((GooglePlayPurchaseData[]) restored[1])[0].orderId);
	}

	@Test
	public void canceledResultInInAppBillingActivity() {
		// The lock is held as during a purchase; the canceled result must release it.
		PurchaseKit.lock();
		// The activity is started with a pendingIntent extra, here an immutable PendingIntent of
		// an empty intent.
		Intent intent = new Intent(main, InAppBillingActivity.class)
				.putExtra("pendingIntent", PendingIntent.getActivity(main, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		ActivityController<InAppBillingActivity> billing = Robolectric.buildActivity(InAppBillingActivity.class, intent).setup();
		// The result uses the service's own request code so the activity handles it as the billing
		// flow's answer.
		int requestCode = ((GooglePlayService) PurchaseKit.getService()).getRequestCode();
		billing.get().onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		billing.destroy();

		assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, NativeCalls.of("purchasekit.purchaseFailed").get(0)[0]);
		assertTrue("unlocked", PurchaseKit.lock());
	}

	@Test
	public void storeJsonToProducts() throws Exception {
		// toData reads the flat store JSON with price and price_amount_micros: 240000000 micros
		// give 240.0, and the parenthesized suffix is cut from the title.
		Product[] products = GoogleProductData.toData(new ArrayList<String>(List.of(
				"{\"productId\":\"gem\",\"title\":\"Gem Pack (Punk)\",\"description\":\"100 gems\",\"price\":\"¥240\","
						+ "\"price_currency_code\":\"JPY\",\"price_amount_micros\":240000000}")));
		assertEquals("gem", products[0].id);
		assertEquals("Gem Pack", products[0].localizedTitle);
		assertEquals("¥240", products[0].localizedPrice);
		assertEquals("JPY", products[0].currency);
		assertEquals(240.0, products[0].price, 1e-9);
	}
}
