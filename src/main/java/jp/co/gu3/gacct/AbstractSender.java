/*
 * Sends one HTTP request to a JSON API on an AsyncTask worker thread and turns the reply into a
 * success or failure callback on the UI thread. The constructor builds the whole request: a GET
 * when no JSON body is given, otherwise a POST carrying that body, with version, platform and
 * token headers and an optional system HTTP proxy. doInBackground runs the request and parses a
 * 200 reply as JSON. onPostExecute then calls onSucceeded or onFailure, which subclasses override.
 */
package jp.co.gu3.gacct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class AbstractSender extends AsyncTask<Object, Integer, JSONObject> {

	/**
	 * Shared by every sender; when set, it becomes the User-Agent header of requests built
	 * afterwards.
	 */
	public static String userAgent = null;

	/**
	 * HTTP status of the reply; it stays 0 if execute throws before a status line arrives, and
	 * onFailure then receives that 0.
	 */
	protected int status = 0;
	AbstractHttpMessage request = null;
	DefaultHttpClient client = null;

	public AbstractSender(int version, String url, String token, ArrayList<BasicNameValuePair> parameters, JSONObject jo) {
		if (parameters != null) {
			// Encoded as a form query, e.g. pairs a=1 and b="x y" give url?a=1&b=x+y.
			url += "?" + URLEncodedUtils.format(parameters, "UTF-8");
		}

		request = (jo == null)?(new HttpGet(url)):(new HttpPost(url));
		if (jo != null) {
			try {
				StringEntity entity = new StringEntity(jo.toString(), "application/json", "UTF-8");
				entity.setChunked(false);
				entity.setContentType("application/json; charset=utf-8");
				((HttpPost)request).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				Log.e("gacct", e.getMessage());
			}
		}
		request.setHeader("X-GACCT-Version", ""+version);
		request.setHeader("X-Device-Platform", "android");
		request.setHeader("Authorization", "gumi " + token);
		if (userAgent != null) {
			request.setHeader("User-Agent", userAgent);
		}

		client = new DefaultHttpClient();

		// プロキシ環境
		String sPort = System.getProperty("http.proxyPort");
		String sHost = System.getProperty("http.proxyHost");
		if (sPort != null && sHost != null) {
			HttpHost proxy = new HttpHost(sHost, Integer.parseInt(sPort));
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
	}

	@Override
	protected JSONObject doInBackground(Object ... data) {
		try {
			HttpResponse response = client.execute((HttpUriRequest)request);
			status = response.getStatusLine().getStatusCode();
			// Any other status skips the body and falls through to return null, e.g. a 404 reaches
			// onFailure(404, null).
			if (status == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				return new JSONObject(body);
			}
		} catch (JSONException e) {
			Log.e("GacctClient", e.getMessage());
		} catch (IOException e) {
			Log.e("GacctClient", e.getMessage());
		} catch (IllegalStateException e) {
			Log.e("GacctClient", e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		if (jo != null) {
			try {
				// A reply with is_error true counts as a failure even though HTTP gave 200, and
				// its reasons string becomes the message; a missing reasons key throws and lands
				// in the 500 branch below.
				if (jo.has("is_error") && jo.getBoolean("is_error")) {
					onFailure(status, jo.getString("reasons"));
				} else {
					onSucceeded(jo);
				}
			} catch (JSONException e) {
				onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		} else {
			onFailure(status, null);
		}
	}

	protected void onSucceeded(JSONObject jo) throws JSONException {}
	protected void onFailure(int status, String message) {}
}
