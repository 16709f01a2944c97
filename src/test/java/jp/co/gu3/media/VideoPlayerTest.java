/*
 * Drives one VideoPlayer through its life on a 1280x720 display. play puts its view on top of the
 * activity content and starts the VideoView on the path; the prepared, completion and error
 * listeners and a touch each record one native callback, in that order. stop removes the view. The
 * listeners are fired by hand with a MediaPlayer whose video size is fixed at 640x480.
 */
package jp.co.gu3.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVideoView;

import jp.co.gu3.activity.MainActivity;
import jp.co.gu3.shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	@Test
	public void playsFitsReportsAndStops() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(1280);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(720);
		// Cleared after the activity is built, so the counts below start from zero.
		NativeCalls.calls.clear();
		VideoPlayer player = new VideoPlayer(main);

		player.play("/sdcard/intro.mp4");
		ViewGroup content = main.findViewById(android.R.id.content);
		assertSame(player.view, content.getChildAt(content.getChildCount() - 1));
		ShadowVideoView video = shadowOf((android.widget.VideoView) player.videoView);
		assertEquals("/sdcard/intro.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		MediaPlayer media = new MediaPlayer() {
			@Override
			public int getVideoWidth() { return 640; }

			@Override
			public int getVideoHeight() { return 480; }
		};
		video.getOnPreparedListener().onPrepared(media);
		// The video is fitted keeping its aspect ratio: the height scale 720/480 = 1.5 is smaller
		// than the width scale 1280/640 = 2, so 640x480 becomes 960x720.
		assertEquals(960, player.videoView.getLayoutParams().width);
		assertEquals(720, player.videoView.getLayoutParams().height);
		video.getOnCompletionListener().onCompletion(media);
		video.getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// ACTION_DOWN records nothing, as the count of three shows; only the ACTION_UP that
		// follows adds onTouch.
		player.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(3, NativeCalls.calls.size());
		player.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("VideoPlayer.didFinishLoadingAsset", NativeCalls.calls.get(0)[0]);
		assertEquals("VideoPlayer.didFinishPlayingAsset", NativeCalls.calls.get(1)[0]);
		assertEquals("VideoPlayer.didFailureLoadingAsset", NativeCalls.calls.get(2)[0]);
		assertEquals("VideoPlayer.onTouch", NativeCalls.calls.get(3)[0]);

		// The view is held in a local so its parent can still be checked once stop has detached
		// it.
		ViewGroup shown = player.view;
		player.stop();
		assertNull(shown.getParent());
	}
}
