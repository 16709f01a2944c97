package jp.co.gu3.ggx;

import android.os.Handler;
import android.os.Looper;

public class Platform {
	protected Handler handler = new Handler(Looper.getMainLooper());

	// Posts the runnable to the main looper; it runs after the caller returns.
	public void runOnMainThread(Runnable runnable) {
		handler.post(runnable);
	}
}
