/*
 * Drives MainActivity under Robolectric to check how its two forwarders split the work. An
 * activity result reaches the manifest proxy and a class registered with ActivityController once
 * each. A link at launch or in a new intent sends its query to Unity, and sends that throw a
 * linkage error are repeated until one succeeds. A configuration change keeps the activity.
 * UnityPlayer.messages and NativeCalls record what reached the game, and both are cleared before
 * each test with the counters.
 */
package jp.co.gu3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Bumped by Registered's static methods once it is added to ActivityController.
	 */
	static int registeredResults = 0;
	static int registeredTurns = 0;

	public static class Registered {
		public static void onActivityResult(int requestCode, int resultCode, Intent data) {
			registeredResults++;
		}

		public static void onConfigurationChanged(Configuration newConfig) {
			registeredTurns++;
		}
	}

	// Unity before its native libraries are loaded: the first sends fail with a linkage error.
	@Implements(UnityPlayer.class)
	public static class ShadowUnityLoading {
		static int failures = 0;

		@Implementation
		protected static void UnitySendMessage(String gameObject, String methodName, String message) {
			// Post-decrement: with failures = 2 the first two calls throw and the third records
			// the message.
			if (failures-- > 0) {
				throw new UnsatisfiedLinkError("libunity.so is not loaded yet");
			}
			UnityPlayer.messages.add(new String[]{gameObject, methodName, message});
		}
	}

	@Before
	public void setUp() {
		registeredResults = 0;
		registeredTurns = 0;
		UnityPlayer.messages.clear();
		NativeCalls.calls.clear();
		// The URL task's background work runs at once, on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void manifestAndRegisteredProxiesEachGetTheActivityResultOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Added after setup, so only callbacks from here on reach it.
		ActivityController.addProxy(Registered.class);
		PaymentKit.setCurrentActivity(main);
		PaymentKit.init("key", false);
		PaymentKit.startPaymentOnMainActivity("gem");

		Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
		// The canceled result passes through both forwarders. Registered counts one, and the
		// payment kit's native callback fires once, not twice.
		shadowOf(main).receiveResult(purchase, Activity.RESULT_CANCELED, null);

		assertEquals(1, registeredResults);
		assertEquals(1, NativeCalls.of("payment.purchaseFinished").size());
	}

	@Test
	public void linksReachTheGameOnLaunchAndOnNewIntent() {
		var main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("punk://open?stage=3"))).setup();
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("punk://open?stage=4")));

		// One message per link: the launch query and then the new intent's query.
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals(Arrays.asList("URLSchemeObject", "RestartFromActivity", "stage=3"), Arrays.asList(UnityPlayer.messages.get(0)));
		assertEquals("stage=4", UnityPlayer.messages.get(1)[2]);
	}

	@Test
	@Config(shadows = ShadowUnityLoading.class)
	public void linkWaitsUntilUnityIsLoaded() {
		ShadowUnityLoading.failures = 2;
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("punk://open?stage=3"))).setup();

		// Two failed sends still end in one recorded message, so the failures were repeated rather
		// than dropped.
		assertEquals(1, UnityPlayer.messages.size());
		assertEquals("stage=3", UnityPlayer.messages.get(0)[2]);
	}

	@Test
	public void linkReachesTheGameWhenTheActivityHasNoMetaData() {
		// Registers MainActivity with an ActivityInfo whose metaData is left unset.
		ActivityInfo info = new ActivityInfo();
		info.name = MainActivity.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("punk://open?stage=5"))).setup();

		assertEquals(1, UnityPlayer.messages.size());
		assertEquals("stage=5", UnityPlayer.messages.get(0)[2]);
	}

	@Test
	public void turningKeepsTheActivityAndItsProxies() {
		var main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("punk://invite?from=mika"))).setup();
		ActivityController.addProxy(Registered.class);
		Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.configurationChange(landscape);

		// The message count stays at one after the turn. A recreated activity would rerun onCreate
		// and send the link's query a second time.
		assertEquals(1, registeredTurns);
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void launchWithoutLinkSendsNothing() {
		// No intent data, so the plain onCreate runs and nothing is sent.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
