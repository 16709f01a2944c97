/*
 * Records each callback in NativeCalls instead of running VideoPlayer's native code.
 */
package jp.co.gu3.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.gu3.media.VideoPlayer;

/** Stand-in for the game's native callbacks of media.VideoPlayer: records each call in NativeCalls. */
@Implements(VideoPlayer.class)
public class ShadowVideoPlayer {
	@Implementation
	protected void onTouch() {
		NativeCalls.record("VideoPlayer.onTouch");
	}

	@Implementation
	protected void didFinishLoadingAsset() {
		NativeCalls.record("VideoPlayer.didFinishLoadingAsset");
	}

	@Implementation
	protected void didFinishPlayingAsset() {
		NativeCalls.record("VideoPlayer.didFinishPlayingAsset");
	}

	@Implementation
	protected void didFailureLoadingAsset() {
		NativeCalls.record("VideoPlayer.didFailureLoadingAsset");
	}
}
