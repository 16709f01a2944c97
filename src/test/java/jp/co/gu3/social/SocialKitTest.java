/*
 * Checks SocialKit.Share.send against the activity's package manager, with unresolved launches
 * refused. Service 1 maps to the twitter.com share URL with the text; with an app registered for
 * it, send starts that VIEW intent and reports onSucceeded with the service id. Service 0 resolves
 * to nothing, so send reports notInstalled with its id and no second success.
 */
package jp.co.gu3.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class SocialKitTest {
	@Test
	public void sendsToAnInstalledAppAndReportsAMissingOne() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SocialKit.setCurrentActivity(main);
		shadowOf(main.getApplication()).checkActivities(true);
		NativeCalls.calls.clear();
		Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/share?text=Cleared"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "com.twitter.android";
		app.activityInfo.name = "Share";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(twitter, app);

		SocialKit.Share.send(1, "Cleared");
		assertEquals(twitter.getData(), shadowOf(main).getNextStartedActivity().getData());
		assertEquals(1, NativeCalls.of("Share.onSucceeded").get(0)[0]);

		SocialKit.Share.send(0, "Cleared");
		assertEquals(0, NativeCalls.of("Share.notInstalled").get(0)[0]);
		assertEquals(1, NativeCalls.of("Share.onSucceeded").size());
	}
}
