/*
 * Keeps the current activity and a Platform in static fields and offers helpers that run code on
 * the main or UI thread. setCurrentActivity must run before the run helpers, which otherwise
 * dereference null fields.
 */
package jp.co.gu3;

import android.app.Activity;

import java.util.concurrent.Semaphore;

import jp.co.gu3.ggx.Platform;

public class Ggx {
	protected static Activity currentActivity = null;
    protected static Platform platform = null;
    
	public static void setCurrentActivity(Activity activity) {
	    currentActivity = activity;
	    // Each call replaces the Platform with a fresh instance.
	    platform = new Platform();
	}
	
	public static Activity getCurrentActivity() {
	    return currentActivity;
	}
	
	public static void runOnMainThread(Runnable runnable) {
	    platform.runOnMainThread(runnable);
	}
	
	public static void runOnUiThread(Runnable runnable) {
	    currentActivity.runOnUiThread(runnable);
	}
	
	// Posts the runnable to the UI thread and blocks until it has finished.
	public static void runOnUiThreadAndJoin(final Runnable runnable) throws InterruptedException {
	    // The permit is taken up front, so the second acquire blocks until the posted runnable
	    // releases it.
	    final Semaphore semaphore = new Semaphore(1);
	    semaphore.acquire();
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            runnable.run();
	            semaphore.release();
	        }
	    });
	    semaphore.acquire();
	    semaphore.release();
	}
}
