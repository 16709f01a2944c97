/*
 * Tests DeviceManager's static helpers against a MainActivity that setUp builds and registers as
 * the current activity before each test. They cover facts about the app and device, a clipboard
 * round trip, starting other apps through intents, and the keep-screen-on window flag. With
 * activity checks on, an intent that nothing resolves is refused, so each launch test first
 * registers a ResolveInfo for the exact intent it expects.
 */
package jp.co.gu3.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import jp.co.gu3.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	Activity main;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceManager.setCurrentActivity(main);
		// Makes Robolectric throw ActivityNotFoundException for an intent no activity resolves, as
		// a device without the target app would; launchesOtherApps relies on this.
		shadowOf(main.getApplication()).checkActivities(true);
	}

	@Test
	public void facts() throws Exception {
		assertEquals("jp.co.gu3.punk", DeviceManager.getPackageName());
		assertEquals("1.0", DeviceManager.getVersionName());
		assertNotNull(DeviceManager.getUserAgent());
		// getSystemProxyURL joins the two properties as host:port and gives null once the port is
		// cleared; the host is cleared too so no later test sees a proxy.
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "8080");
		assertEquals("proxy.local:8080", DeviceManager.getSystemProxyURL());
		System.clearProperty("http.proxyPort");
		assertNull(DeviceManager.getSystemProxyURL());
		System.clearProperty("http.proxyHost");
		// With Locale.JAPAN as default the expected text is the language, a dot, then the full
		// locale: ja and ja_JP; the old default is put back afterwards.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		assertEquals("ja.ja_JP", DeviceManager.getLanguageLocale());
		Locale.setDefault(locale);
		// The pattern demands lowercase hex with the digit 4 opening the third group, the form of
		// a random (version 4) UUID.
		assertTrue(DeviceManager.createUUID().matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));

		DeviceManager.setClipboard("friend code 1234");
		assertEquals("friend code 1234", DeviceManager.getClipboard());
	}

	@Test
	public void launchesOtherApps() {
		DeviceManager.openMarket("jp.co.gu3.punk");
		assertNull("no store app: nothing started, nothing thrown", shadowOf(main).getNextStartedActivity());

		// Registering a store for exactly this intent lets the second openMarket call resolve, and
		// the started intent must carry the market details URI of the package.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.gu3.punk"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
		DeviceManager.openMarket("jp.co.gu3.punk");
		assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());

		// launchMailer is expected to send ACTION_SENDTO to a mailto URI with subject and body as
		// extras; the store ResolveInfo is reused as the mail app.
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(mail, store);
		DeviceManager.launchMailer("support@example.com", "Help", "Body");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(mail.getData(), started.getData());
		assertEquals("Help", started.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", started.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(DeviceManager.canLaunchIntent("jp.co.gu3.punk"));
		assertFalse(DeviceManager.canLaunchIntent("com.example.absent"));
	}

	@Test
	public void autoSleep() {
		// false must set FLAG_KEEP_SCREEN_ON on the activity window, and true must clear it again.
		DeviceManager.setAutoSleep(false);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		DeviceManager.setAutoSleep(true);
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
