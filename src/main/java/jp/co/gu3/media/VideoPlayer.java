package jp.co.gu3.media;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Plays one video at a time over the activity. The callbacks are the game's native methods.
 */
public class VideoPlayer {
	Activity activity = null;
	LinearLayout view = null;
	VideoView videoView = null;

	public VideoPlayer(Activity activity) {
		this.activity = activity;
	}

	// The video is centred in a full-screen layout; VideoView fits it to the screen once prepared.
	public void play(final String path) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view = new LinearLayout(activity);
				view.setGravity(Gravity.CENTER);
				videoView = new VideoView(VideoPlayer.this, activity);
				view.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				videoView.setVideoPath(path);
				videoView.start();
			}
		});
	}

	public void stop() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					videoView.stopPlayback();
					((ViewGroup) view.getParent()).removeView(view);
					view = null;
					videoView = null;
				}
			}
		});
	}

	native void onTouch();
	native void didFinishLoadingAsset();
	native void didFinishPlayingAsset();
	native void didFailureLoadingAsset();
}
