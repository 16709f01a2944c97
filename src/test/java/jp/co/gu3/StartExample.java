package jp.co.gu3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.device.DeviceManager;
import jp.co.gu3.expansion.ExpansionManager;
import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.social.SocialKit;

/**
 * The start, with the game's part and no more: Android launches MainActivity with a link, the
 * game's scripts hand the activity to the kits, and Unity receives the link's query.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("punk://open?stage=3&friend=42"))).setup().get();

		Ggx.setCurrentActivity(main);
		jp.co.gu3.notificationkit.LocalNotification.setCurrentActivity(main);
		PaymentKit.setCurrentActivity(main);
		PurchaseKit.setCurrentActivity(main);
		SocialKit.setCurrentActivity(main);
		DeviceManager.setCurrentActivity(main);
		ExpansionManager.setCurrentActivity(main);

		// The link reaches Unity from a background task.
		for (int i = 0; i < 100 && UnityPlayer.messages.isEmpty(); i++) {
			Thread.sleep(50);
		}
		for (String[] message : UnityPlayer.messages) {
			System.out.println("Unity received: " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
		}
	}
}
