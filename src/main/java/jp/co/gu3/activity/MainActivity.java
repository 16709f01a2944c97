/*
 * Forwards each lifecycle and system callback of the launcher activity to two helpers built in
 * onCreate, an ActivityProxy and an ActivityController. Creation goes only to the proxy, with the
 * launch link's query string when the intent has one. Every later callback goes first to the
 * framework, then to the proxy, then to the controller. The forwarding overrides rely on onCreate
 * having set both fields, which Android's lifecycle ensures by calling it first.
 */
package jp.co.gu3.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

/**
 * The launcher activity. ActivityProxy serves the proxies named in the manifest and the URL
 * scheme; ActivityController serves the classes registered with ActivityController.addProxy.
 * The controller's own onCreate is not called, so no manifest proxy is served twice.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onCreate; every forwarding override below uses it and the controller without a null
	 * check.
	 */
	protected ActivityProxy proxy = null;
	protected ActivityController controller = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		proxy = new ActivityProxy(this);
		controller = new ActivityController(this);
		// Only the query part is passed on: for a link ending in ?stage=3 the proxy gets stage=3.
		// A link without a query, or no link at all, takes the plain onCreate.
		Uri data = getIntent().getData();
		if (data != null && data.getQuery() != null) {
			proxy.onCreate(savedInstanceState, data.getQuery());
		} else {
			proxy.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reaches both helpers, so a link arriving while the activity already exists
		// is handled as well as one arriving at launch.
		proxy.onNewIntent(intent);
		controller.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		proxy.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		proxy.onStart();
		controller.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		proxy.onStop();
		controller.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		proxy.onDestroy();
		controller.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		proxy.onRestart();
		controller.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		proxy.onPause();
		controller.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		proxy.onResume();
		controller.onResume();
	}

	@Override
	public void onBackPressed() {
		// The framework's own back handling runs before either helper hears of the press.
		super.onBackPressed();
		proxy.onBackPressed();
		controller.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		proxy.onSaveInstanceState(outState);
		controller.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		proxy.onRestoreInstanceState(savedInstanceState);
		controller.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		proxy.onConfigurationChanged(newConfig);
		controller.onConfigurationChanged(newConfig);
	}
}
