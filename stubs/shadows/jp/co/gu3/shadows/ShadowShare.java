package jp.co.gu3.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.gu3.social.SocialKit;

/** Stand-in for the game's native callbacks of SocialKit.Share: records each call in NativeCalls. */
@Implements(SocialKit.Share.class)
public class ShadowShare {
	@Implementation
	protected static void notInstalled(int platform) {
		NativeCalls.record("Share.notInstalled", platform);
	}

	@Implementation
	protected static void onSucceeded(int platform) {
		NativeCalls.record("Share.onSucceeded", platform);
	}
}
