/*
 * Exercises PaymentKit against IabHelper's static store: setup, inventory queries, purchase flows
 * in InAppBillingActivity or on the main activity, and consumption. Every result arrives as a
 * shadowed Delegate call recorded in NativeCalls, and messages() picks out the callbackMessage
 * calls of one DelegateType. Because PaymentKit keeps static state, setUp gives each test a fresh
 * activity, an empty store, no ordered purchases and no recorded calls.
 */
package jp.co.gu3.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.billing.util.IabHelper;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class PaymentKitTest {
	static final String GEM = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\"}";

	Activity main;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PaymentKit.setCurrentActivity(main);
		PaymentKit.orderedPurchases.clear();
		IabHelper.store = new Inventory();
		NativeCalls.calls.clear();
	}

	/**
	 * Matches on the ordinal, since the type is recorded as an int, and keeps only the message
	 * text of each match.
	 */
	static List<Object[]> messages(DelegateType type) {
		return NativeCalls.calls.stream().filter(c -> c[0].equals("payment.callbackMessage") && c[2].equals(type.ordinal()))
				.map(c -> new Object[]{c[1]}).toList();
	}

	@Test
	public void initByKeyAndByResourceId() {
		// Each init form reports SETUP_SUCCEEDED once; a total of two calls rules out any other
		// message.
		PaymentKit.init("key", false);
		PaymentKit.initWithResourceId("string/app_name", true);
		assertEquals(2, messages(DelegateType.SETUP_SUCCEEDED).size());
		assertEquals(2, NativeCalls.calls.size());
	}

	@Test
	public void queryInventorySendsProductsAndResumesOwnedPurchases() throws Exception {
		// Only gem is queried, so the other product is left out; the title loses its parenthesized
		// app name, and 1990000 micros become 1.99.
		IabHelper.store.addSkuDetails(new SkuDetails("{\"productId\":\"gem\",\"title\":\"Gem Pack (Punk)\",\"description\":\"100 gems\","
				+ "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"));
		IabHelper.store.addSkuDetails(new SkuDetails("{\"productId\":\"other\",\"title\":\"Other\"}"));
		IabHelper.store.addPurchase(new Purchase(GEM, "sig"));
		PaymentKit.init("key", false);
		PaymentKit.queryInventory(new String[]{"gem"});

		ProductData[] products = (ProductData[]) NativeCalls.of("payment.updateProductDetails").get(0)[0];
		assertEquals(1, products.length);
		assertEquals("Gem Pack", products[0].localizedTitle);
		assertEquals(1.99f, products[0].price, 0.0001f);
		assertEquals("$1.99", products[0].localizedPrice);
		assertEquals("USD", products[0].currency);
		// An owned purchase found by the query is resumed through purchaseSucceeded, and its data
		// holds the purchase JSON in Base64 without line breaks.
		PurchaseData[] resumed = (PurchaseData[]) NativeCalls.of("payment.purchaseSucceeded").get(0)[0];
		assertEquals("GPA.1", resumed[0].orderId);
		assertEquals("sig", resumed[0].signature);
		assertEquals(GEM, new String(Base64.decode(resumed[0].data, Base64.NO_WRAP)));
	}

	// Starts a purchase the way the game does, and returns the activity that hosts its flow.
	Activity startPayment(String productId) {
		PaymentKit.startPayment(productId);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
		// Building InAppBillingActivity from that intent runs its setup, which starts the store
		// flow for a result.
		return Robolectric.buildActivity(InAppBillingActivity.class, started).setup().get();
	}

	@Test
	public void purchasesInInAppBillingActivity() {
		PaymentKit.init("key", false);

		Activity billing = startPayment("gem");
		// The store flow is the next intent the activity started for a result; answering it with
		// RESULT_OK and the purchase extras completes the purchase.
		Intent flow = shadowOf(billing).getNextStartedActivityForResult().intent;
		assertFalse("open until the store answers", billing.isFinishing());
		shadowOf(billing).receiveResult(flow, Activity.RESULT_OK, new Intent()
				.putExtra(IabHelper.RESPONSE_CODE, 0)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, GEM)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig"));
		assertTrue(billing.isFinishing());
		assertEquals("GPA.1", ((PurchaseData[]) NativeCalls.of("payment.purchaseSucceeded").get(0)[0])[0].orderId);
		assertEquals(true, NativeCalls.of("payment.purchaseFinished").get(0)[0]);

		// A canceled flow reports PURCHASE_CANCELED and purchaseFinished false.
		billing = startPayment("stone");
		shadowOf(billing).receiveResult(shadowOf(billing).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, messages(DelegateType.PURCHASE_CANCELED).size());
		assertEquals(false, NativeCalls.of("payment.purchaseFinished").get(1)[0]);

		// The first gem purchase was not consumed, so buying it again is answered as already owned
		// with no flow, and the activity finishes at once.
		assertTrue("an immediate answer closes it", startPayment("gem").isFinishing());
		assertEquals(1, messages(DelegateType.PURCHASE_ALREADY_OWNED).size());
		assertEquals(false, NativeCalls.of("payment.purchaseFinished").get(2)[0]);
	}

	@Test
	public void consumedPurchaseIsNotResumed() throws Exception {
		IabHelper.store.addPurchase(new Purchase(GEM, "sig"));
		PaymentKit.init("key", false);
		PaymentKit.queryInventory(new String[]{"gem"});
		assertEquals(1, NativeCalls.of("payment.purchaseSucceeded").size());

		// consumeProduct removes the purchase from the store and from orderedPurchases, so the
		// next query has nothing to resume and the count stays at one.
		PaymentKit.consumeProduct("GPA.1");
		assertTrue(IabHelper.store.getAllPurchases().isEmpty());
		assertFalse(PaymentKit.orderedPurchases.containsKey("GPA.1"));
		PaymentKit.queryInventory(new String[]{"gem"});
		assertEquals(1, NativeCalls.of("payment.purchaseSucceeded").size());
	}

	/**
	 * The timeout fails the test instead of letting it hang if consumeProduct blocks while the
	 * flow is open.
	 */
	@Test(timeout = 5000)
	public void consumeDuringAFlowWaitsWithoutBlockingTheFlow() throws Exception {
		IabHelper.store.addPurchase(new Purchase(GEM, "sig"));
		PaymentKit.init("key", false);
		PaymentKit.queryInventory(new String[]{"gem"});
		// While the stone flow is open on the main activity, consumeProduct does not consume yet:
		// the purchase stays in the store.
		PaymentKit.startPaymentOnMainActivity("stone");

		PaymentKit.consumeProduct("GPA.1");
		assertEquals(1, IabHelper.store.getAllPurchases().size());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, messages(DelegateType.PURCHASE_CANCELED).size());
		// Once the flow is canceled, idling the main looper for a second runs the consume that
		// waited, which empties the store and orderedPurchases.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(IabHelper.store.getAllPurchases().isEmpty());
		assertFalse(PaymentKit.orderedPurchases.containsKey("GPA.1"));
	}
}
