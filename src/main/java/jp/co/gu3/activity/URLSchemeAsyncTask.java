package jp.co.gu3.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class URLSchemeAsyncTask extends AsyncTask<String, Void, Void> {
    // Retries until the Unity native libraries are loaded and the message goes through.
    @Override
    protected Void doInBackground(String... params) {
        boolean notSent = true;
        // Any Exception, or the UnsatisfiedLinkError of a native call made too early, counts as
        // Unity not being loaded yet. The loop retries every 300 ms with no limit, and it keeps
        // going after an interrupt.
        while (notSent) {
            try {
                UnityPlayer.UnitySendMessage("URLSchemeObject", "RestartFromActivity", convertParams(params));
                notSent = false;
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.i("doInBackground", "Unity is loading native libraries");
                Log.i("doInBackground", "Error While Loading Native Libraries " + e.getMessage());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {}
            }
        }
        return null;
    }

    /**
     * The params are joined with no separator, so {"a=1", "b=2"} becomes "a=1b=2".
     */
    private static String convertParams(String[] params) {
        String ret = "";
        for (String p : params)
            ret += p;
        return ret;
    }
}
