/*
 * Runs gacct senders against an HttpServer on a free loopback port. Each test sets the status and
 * body the server will answer, executes a sender, and idles the main looper so its result reaches
 * the shadowed callbacks recorded in NativeCalls. The server logs every request as method, URI,
 * Authorization header, X-GACCT-Version header and body, so tests can check what was sent. setUp
 * clears NativeCalls and runs AsyncTask work on the calling thread; tearDown stops the server.
 */
package jp.co.gu3.gacct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billing.util.IabHelper;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.payment.PurchaseData;
import jp.co.gu3.shadows.NativeCalls;

// The senders against a server on loopback, created and run as the game's native code does.
@RunWith(RobolectricTestRunner.class)
public class SendersTest {
	HttpServer server;
	String url;
	/**
	 * status and reply are read by the handler when the next request arrives; send sets them just
	 * before execute.
	 */
	int status;
	String reply;
	/**
	 * One line per request, in arrival order; a missing header shows up as the text null, since
	 * string concatenation turns null into null.
	 */
	final List<String> requests = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		NativeCalls.calls.clear();
		// The background work runs at once on the calling thread; the result waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ exchange.getRequestHeaders().getFirst("X-GACCT-Version") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// The length given is the byte count, not the character count, so replies with
			// non-ASCII text are framed correctly.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void send(AbstractSender sender, int status, String reply) {
		this.status = status;
		this.reply = reply;
		sender.execute();
		// Without this idle the posted result would stay queued and no callback would be recorded
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void verifyConsumesThePurchaseAndReportsCoins() throws Exception {
		// VerifySender is expected to consume the verified purchase through PaymentKit, so
		// PaymentKit needs an activity, setup and an inventory that already holds the GPA.1 gem
		// purchase.
		PaymentKit.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
		IabHelper.store = new Inventory();
		IabHelper.store.addPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem\"}", "sig"));
		PaymentKit.init("key", false);
		PaymentKit.queryInventory(new String[]{"gem"});

		// The parameters become a form-encoded query string, so the space in a b turns into +.
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("device", "a b"));
		send(new VerifySender(2, url, "t0k", parameters, new JSONObject().put("receipt", "r"), "gem"), 200,
				"{\"success_transaction_id\":\"GPA.1\",\"current_free_coin\":10,\"current_paid_coin\":20,"
						+ "\"additional_free_coin\":1,\"additional_paid_coin\":2}");

		// Expected: POST with the parameters as query, headers carrying gumi, the token t0k and
		// the version 2, then the JSON object as body.
		assertEquals("POST /api?device=a+b gumi t0k 2 {\"receipt\":\"r\"}", requests.get(0));
		Object[] coins = NativeCalls.of("VerifySender.onSucceeded").get(0);
		// onSucceeded gets current free, current paid, additional free and additional paid coins
		// in that order, 10, 20, 1, 2, followed by the PurchaseData of the transaction.
		assertEquals(List.of(10, 20, 1, 2), List.of(coins[0], coins[1], coins[2], coins[3]));
		assertEquals("GPA.1", ((PurchaseData) coins[4]).orderId);
		assertEquals("gem", ((PurchaseData) coins[4]).productId);
		assertTrue("consumed", IabHelper.store.getAllPurchases().isEmpty());
	}

	@Test
	public void failuresReachTheGame() throws Exception {
		// An is_error reply fails with the HTTP status and the reasons text even at 200; a non-200
		// status such as 503 fails with that status and a null message.
		send(new VerifySender(2, url, "t0k", null, new JSONObject(), "gem"), 200, "{\"is_error\":true,\"reasons\":\"bad receipt\"}");
		send(new VerifySender(2, url, "t0k", null, new JSONObject(), "gem"), 503, "busy");
		// A reply without the coin fields is a 500.
		send(new VerifySender(2, url, "t0k", null, new JSONObject(), "gem"), 200, "{\"success_transaction_id\":\"GPA.1\"}");
		// ChargeLimitSender reports through its own onFailure, which keeps the VerifySender
		// failure list at three entries.
		send(new ChargeLimitSender(2, url, "t0k", null, null), 404, "");

		List<Object[]> failures = NativeCalls.of("VerifySender.onFailure");
		assertEquals(List.of(200, "bad receipt"), List.of(failures.get(0)));
		assertEquals(503, failures.get(1)[0]);
		assertNull(failures.get(1)[1]);
		assertEquals(500, failures.get(2)[0]);
		assertEquals(404, NativeCalls.of("ChargeLimitSender.onFailure").get(0)[0]);
		assertTrue(NativeCalls.of("VerifySender.onSucceeded").isEmpty());
	}

	@Test
	public void chargeLimitTable() throws Exception {
		// With no body the sender uses GET; with a body it POSTs the JSON as UTF-8, so the
		// Japanese nickname must arrive intact.
		send(new ChargeLimitSender(2, url, "t0k", null, null), 200, "{\"1000\":true,\"5000\":false}");
		send(new ChargeLimitSender(2, url, "t0k", null, new JSONObject().put("nickname", "ミカ")), 200, "{}");

		// A null parameter list adds no query string; startsWith leaves the empty body and its
		// separator unchecked.
		assertTrue(requests.get(0).startsWith("GET /api gumi t0k 2"));
		assertEquals("POST /api gumi t0k 2 {\"nickname\":\"ミカ\"}", requests.get(1));
		// The string keys of the reply come back as Double keys, so 1000 maps to 1000.0.
		Map<Double, Boolean> limits = new HashMap<Double, Boolean>();
		limits.put(1000.0, true);
		limits.put(5000.0, false);
		assertEquals(limits, NativeCalls.of("ChargeLimitSender.onSucceeded").get(0)[0]);
	}
}
