package jp.co.gu3.shadows;

import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stand-in for the game's native callbacks of gacct.ChargeLimitSender: records each call in NativeCalls. It
 * extends the AsyncTask shadow, since a sender is an AsyncTask.
 */
@Implements(className = "jp.co.gu3.gacct.ChargeLimitSender")
public class ShadowChargeLimitSender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
	@Implementation
	public void onSucceeded(HashMap<Double, Boolean> chargeLimitDic) {
		NativeCalls.record("ChargeLimitSender.onSucceeded", chargeLimitDic);
	}

	@Implementation
	public void onFailure(int status, String message) {
		NativeCalls.record("ChargeLimitSender.onFailure", status, message);
	}
}
