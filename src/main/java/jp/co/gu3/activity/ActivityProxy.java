/*
 * Forwards activity lifecycle callbacks to a set of proxy classes by calling their public static
 * methods of the same name and signature through reflection. Proxy classes come from addProxy or
 * from the activity's manifest meta-data, which onCreate reads before it forwards onCreate.
 * onCreate and onNewIntent also hand URL query strings to a URLSchemeAsyncTask. A missing method
 * or a failing proxy never stops the other proxies from being called.
 */
package jp.co.gu3.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class ActivityProxy {
	/**
	 * A weak reference, so get() can return null once the activity is collected; onCreate absorbs
	 * the resulting NullPointerException.
	 */
	protected WeakReference<Activity> currentActivity = null;
	/**
	 * A set, so a class registered twice is still called only once per callback, in no fixed
	 * order.
	 */
	protected Set<Class> proxies = null;

	protected ActivityProxy(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
		proxies = new HashSet<Class>();
	
	}
	
	public void addProxy(Class proxy) {
		this.proxies.add(proxy);
	}
	
	protected void exceptionLogging(Exception e) {
		StackTraceElement[] st = e.getStackTrace();
		int count = st.length;
		String trace = "";
		// Builds one line per stack frame so the whole trace goes out in a single log entry.
		for (int i = 0; i < count; i++) {
			trace += st[i].toString() + "\n";
		}
		Log.e("ActivityProxy", e.getMessage());
		Log.e("ActivityProxy", trace);
	}

	protected void invoke(Object instance, String methodName) {
		invoke(instance, methodName, new Class[]{}, new Object[]{});
	}
	
	// Calls the named static method on every registered proxy class that declares it.
	protected void invoke(Object instance, String methodName, Class[] types, Object[] args) {
		for (Class cls : this.proxies) {
			try {
				// A class without a public method of this exact signature throws
				// NoSuchMethodException, which the general catch skips silently. Because invoke
				// passes a null instance, an instance method throws NullPointerException and is
				// skipped the same way.
				Method method = cls.getMethod(methodName, types);
				Log.i("ActivityProxy", String.format("call proxy: %s#%s()", cls.getName(), methodName));
				method.invoke(instance, args);
			} catch (InvocationTargetException e) {
				// Only exceptions thrown inside the proxy method are logged, with their cause, and
				// the loop moves on to the next proxy.
				Log.e("ActivityProxy", String.format("proxy failed: %s#%s()", cls.getName(), methodName), e.getCause());
			} catch (Exception e) {
				continue;
			}
		}
	}
	
	/**
	 * If the activity is gone or the manifest entry has no meta-data, the NullPointerException
	 * ends the proxy lookup only; the URL task and the onCreate forwarding still run.
	 */
	protected void onCreate(Bundle savedInstanceState, String... params) {
		try {
			ComponentName componentName = new ComponentName(currentActivity.get(), 
					currentActivity.get().getClass());
			ActivityInfo info = currentActivity.get().getPackageManager().getActivityInfo
					(componentName, PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
		
			// Meta-data entries whose value is "activity.proxy" name proxy classes.
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				try {
					Object v = bundle.get(key);
					if ( v instanceof String && ((String)v).equalsIgnoreCase("activity.proxy")) {
						// The match on the value ignores case, so "Activity.Proxy" also registers
						// a class. A key that names no loadable class is logged, and the remaining
						// keys are still checked.
						proxies.add(Class.forName(key));
					}
				} catch (Exception e) {
					exceptionLogging(e);
				}
            }
		} catch(NullPointerException ne) {
		} catch(Exception e) {
			exceptionLogging(e);
		}
		
        try {
            // With no varargs nothing is sent; the task concatenates every element into one
            // message.
            if (params.length != 0) {
                new URLSchemeAsyncTask().execute(params);
            }
        } catch (Exception e) {
            android.util.Log.d("unity_send_message",
                    e.getClass().getName() + ": " + e.getMessage());
        }
        
		// This runs after the meta-data scan, so proxies listed in the manifest receive onCreate
		// too.
		this.invoke(null, "onCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});
	}
	

	/**
	 * An intent without data throws inside the try and is only logged, and one without a query
	 * sends nothing; proxies still get onNewIntent.
	 */
	protected void onNewIntent(Intent intent) {
		try {
        	String[] params = new String[1];
            Uri data = intent.getData();
            // getQuery returns null for a URI without a query, and the null check then skips the
            // task.
            params[0] = data.getQuery();
            if (params[0] != null) {
                new URLSchemeAsyncTask().execute(params);
            }
        } catch (Exception e) {
            android.util.Log.d("unity_send_message",
                    e.getClass().getName() + ": " + e.getMessage());
        }
        
		this.invoke(null, "onNewIntent", new Class[]{Intent.class}, new Object[]{intent});
	}
	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The int arguments are boxed in the Object array, and reflection unboxes them to match
		// the int.class parameters.
		this.invoke(null, "onActivityResult", new Class[]{
				int.class, int.class, Intent.class}, new Object[]{
						requestCode, resultCode, data});
	}
	
	
	protected void onStart() {
		this.invoke(null, "onStart");
	}
	

	protected void onStop() {
		this.invoke(null, "onStop");
	}
	

	protected void onDestroy() {
		this.invoke(null, "onDestroy");
	}
	
	protected void onRestart() {
		this.invoke(null, "onRestart");
	}
	

	protected void onPause() {
		this.invoke(null, "onPause");
	}
	

	protected void onResume() {
		this.invoke(null, "onResume");
	}

	protected void onBackPressed() {
		this.invoke(null, "onBackPressed");
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		this.invoke(null, "onSaveInstanceState", 
				new Class[]{Bundle.class}, 
				new Object[]{outState});
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		this.invoke(null, "onRestoreInstanceState", 
				new Class[]{Bundle.class}, 
				new Object[]{savedInstanceState});
	}
	

	protected void onConfigurationChanged (Configuration newConfig) {
		this.invoke(null, "onConfigurationChanged", 
				new Class[]{Configuration.class}, 
				new Object[]{newConfig});
	}
}
