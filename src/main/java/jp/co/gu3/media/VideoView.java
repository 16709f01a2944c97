/*
 * A video view that reports playback events to a VideoPlayer. Once the video is prepared it
 * resizes itself to fit the screen. It forwards finished touches and turns completion and errors
 * into player callbacks.
 */
package jp.co.gu3.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class VideoView extends android.widget.VideoView implements View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	VideoPlayer player = null;

	public VideoView(VideoPlayer player,Activity activity) {
		super(activity);
		this.player = player;
		this.setOnTouchListener(this);
		this.setOnPreparedListener(this);
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() ==  MotionEvent.ACTION_UP) {
			player.onTouch();
		}
		// Returns true for every action, so the view consumes the whole gesture; only ACTION_UP is
		// passed on.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// 画面に収まる最大サイズへアスペクト比を保って拡大する
		Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		// Full width is tried first, then full height if that is too tall. For example, a 640x480
		// video on a 1280x720 display gives rate 2, and 960 > 720, so rate becomes 1.5 and the
		// view is 960x720.
		float rate = (float)display.getWidth() / mp.getVideoWidth();
		if (mp.getVideoHeight() * rate > display.getHeight()) {
			rate = (float)display.getHeight() / mp.getVideoHeight();
		}

		player.view.updateViewLayout(this, new LinearLayout.LayoutParams((int)(mp.getVideoWidth() * rate), (int)(mp.getVideoHeight() * rate)));
		mp.setScreenOnWhilePlaying(true);
		player.didFinishLoadingAsset();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		player.didFinishPlayingAsset();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		player.didFailureLoadingAsset();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
