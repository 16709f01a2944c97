package jp.co.gu3.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Forwards Activity lifecycle callbacks, by method name, to static methods of registered proxy
 * classes. Each constructor call replaces the static instance. The static helpers use the latest
 * controller and throw NullPointerException before one exists.
 */
public class ActivityController {
	protected static ActivityController instance = null;
	protected Activity currentActivity = null;
	protected Set<Class> proxies = null;

	protected ActivityController(Activity a) {
		currentActivity = a;
		proxies = new HashSet<Class>();
		instance = this;
	}

	public static void addProxy(Class clazz) {
		instance.proxies.add(clazz);
	}

	public static Activity getCurrentActivity() {
		return instance.currentActivity;
	}

	protected void exceptionLogging(Exception e) {
		String trace = "";
		for (StackTraceElement s : e.getStackTrace())
			trace += s.toString() + "\n";
		Log.e("ActivityProxy", e.getMessage());
		Log.e("ActivityProxy", trace);
	}

	protected void invoke(Object object, String methodName) {
		invoke(object, methodName, new Class[]{}, new Object[]{});
	}

	/**
	 * Each proxy is tried on its own. A class with no public method of this exact name and
	 * parameter types is skipped silently, and one that throws is logged, so one proxy never stops
	 * the others. object is always null, so only static methods run. Order among proxies is
	 * unspecified because they are held in a HashSet.
	 */
	protected void invoke(Object object, String methodName, Class[] prms, Object[] args) {
		for (Class proxy : proxies) {
			try {
				Method method = proxy.getMethod(methodName, prms);
				Log.i("ActivityProxy", String.format("call proxy: %s#%s()", proxy.getName(), methodName));
				method.invoke(object, args);
			} catch (InvocationTargetException e) {
				Log.e("ActivityProxy", String.format("proxy failed: %s#%s()", proxy.getName(), methodName), e.getCause());
			} catch (Exception e) {
				// どのプロキシでも呼び出し可能な様にしたいので握りつぶす
			}
		}
	}

	protected void onCreate(Bundle bundle) {
		try {
			ComponentName component = new ComponentName(currentActivity, currentActivity.getClass());
			Bundle data = currentActivity.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
			// A manifest meta-data entry whose value is "activity.proxy" (any case) names a proxy
			// class by its key. A bad class name is logged and the remaining keys are still read.
			for (String key : data.keySet()) {
				try {
					Object obj = data.get(key);
					if (obj instanceof String && ((String)obj).equalsIgnoreCase("activity.proxy"))
						proxies.add(Class.forName(key));
				} catch (Exception e) {
					exceptionLogging(e);
				}
			}
		} catch (NullPointerException e) {
			// metaData is null when the activity declares no meta-data: there is no manifest proxy,
			// and the registered proxies still get onCreate.
		} catch (Exception e) {
			exceptionLogging(e);
		}

		invoke(null, "onCreate", new Class[]{Bundle.class}, new Object[]{bundle});
	}

	protected void onNewIntent(Intent intent) {
		invoke(null, "onNewIntent", new Class[]{Intent.class}, new Object[]{intent});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		invoke(null, "onActivityResult", new Class[]{int.class, int.class, Intent.class}, new Object[]{requestCode, resultCode, data});
	}


	protected void onStart() {
		invoke(null, "onStart");
	}

	protected void onStop() {
		invoke(null, "onStop");
	}

	protected void onDestroy() {
		invoke(null, "onDestroy");
	}

	protected void onRestart() {
		invoke(null, "onRestart");
	}

	protected void onPause() {
		invoke(null, "onPause");
	}

	protected void onResume() {
		invoke(null, "onResume");
	}

	protected void onBackPressed() {
		invoke(null, "onBackPressed");
	}

	protected void onSaveInstanceState(Bundle outState) {
		invoke(null, "onSaveInstanceState", new Class[]{Bundle.class}, new Object[]{outState});
	}

	protected void onRestoreInstanceState(Bundle outState) {
		invoke(null, "onRestoreInstanceState", new Class[]{Bundle.class}, new Object[]{outState});
	}

	protected void onConfigurationChanged(Configuration newConfig) {
		invoke(null, "onConfigurationChanged", new Class[]{Configuration.class}, new Object[]{newConfig});
	}
}
