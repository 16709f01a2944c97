/*
 * Checks three ways Ggx hands work to the main thread under Robolectric's paused looper.
 * runOnMainThread posts work for later. runOnUiThread, called from the main thread, runs it at
 * once. runOnUiThreadAndJoin, called from another thread, blocks until the main thread has run it.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GgxTest {
	@Test
	public void threadHelpersRunOnTheMainThread() throws Exception {
		Ggx.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
		final Thread mainThread = Looper.getMainLooper().getThread();
		final List<String> ran = new ArrayList<String>();

		Ggx.runOnMainThread(() -> ran.add("main"));
		assertTrue("posted, not run at once", ran.isEmpty());
		// The paused looper runs posted work only when idled, so the list stays empty until this
		// line.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("main"), ran);

		Ggx.runOnUiThread(() -> ran.add("ui"));
		// The test already runs on the main thread, so no idle is needed here.
		assertEquals(List.of("main", "ui"), ran);

		// From the game's thread: the call returns only after the runnable ran on the UI thread.
		final List<Boolean> joined = new ArrayList<Boolean>();
		Thread game = new Thread(() -> {
			try {
				Ggx.runOnUiThreadAndJoin(() -> ran.add(Thread.currentThread() == mainThread ? "joined" : "wrong thread"));
				joined.add(ran.contains("joined"));
			} catch (InterruptedException e) {
				joined.add(false);
			}
		});
		game.start();
		// The looper must be idled while the game thread waits, or its runnable never runs and
		// that thread never ends. join(10) bounds each wait between idles.
		while (game.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			game.join(10);
		}
		assertEquals(List.of(true), joined);
	}
}
