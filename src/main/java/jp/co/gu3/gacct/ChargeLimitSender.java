/*
 * Reads a JSON object whose keys are numbers and whose values are booleans, e.g.
 * {"500":true,"1000":false} becomes {500.0=true, 1000.0=false}, and passes that map to the native
 * onSucceeded. Failures go to the native onFailure.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class ChargeLimitSender extends AbstractSender {

	public ChargeLimitSender(int version, String url, String token, ArrayList<BasicNameValuePair> parameters, JSONObject jo) {
		super(version, url, token, parameters, jo);
	}

	@Override
	public void onSucceeded(JSONObject jo) throws JSONException {
		HashMap<Double, Boolean> result = new HashMap<Double, Boolean>();
		Iterator<String> ite = jo.keys();
		while (ite.hasNext()) {
			String key = ite.next();
			result.put(Double.valueOf(key), jo.getBoolean(key));
		}
		onSucceeded(result);
	}

	public native void onSucceeded(HashMap<Double, Boolean> chargeLimitDic);
	@Override
	public native void onFailure(int status, String message);
}
