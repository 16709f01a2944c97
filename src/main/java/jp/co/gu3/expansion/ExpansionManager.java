/*
 * Locates, mounts and checks an Android OBB expansion file for the app held in the static
 * currentActivity. getAbsolutePath builds the file path, and both mount and getMountedPath rely on
 * it. setCurrentActivity must be called first, because every path lookup reads the activity's
 * package name.
 */
package jp.co.gu3.expansion;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;

public class ExpansionManager extends OnObbStateChangeListener {

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    static ExpansionManager instance = new ExpansionManager();
    /**
     * Dereferenced without a null check, so calls before setCurrentActivity throw
     * NullPointerException.
     */
    public static Activity currentActivity = null;

    /**
     * For main "main", package "com.x" and versionCode 12, this yields
     * "<external>/Android/obb/com.x/main.12.com.x.obb".
     */
    static String getAbsolutePath(String main) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" +
                getCurrentActivity().getPackageName();

        int version = 0;

        Activity activity = getCurrentActivity();
        PackageManager pm = activity.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup fails, version stays 0 and the path uses ".0.".
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return String.format("%s/%s.%d.%s.obb", path, main, version, activity.getPackageName());
    }

    public static void mount(String main) {
        mount(main, null);
    }

    public static void mount(String main, String pass) {
        StorageManager storage = (StorageManager) getCurrentActivity().getSystemService(Context.STORAGE_SERVICE);
        Log.w("ExpansionManager", getAbsolutePath(main));
        // mountObb runs asynchronously and reports its result to the shared instance, whose
        // onObbStateChange discards it.
        storage.mountObb(getAbsolutePath(main), pass, instance);
    }

    /**
     * Checks only that the file exists, not that it is mounted; returns null when the file is
     * absent.
     */
    public static String getMountedPath(String main) {
        Activity activity = getCurrentActivity();
        File checkFile = new File(getAbsolutePath(main));
        return checkFile.exists()
                ? ("content://" + activity.getPackageName() + "/")
                : null;
    }

    public ExpansionManager() {

    }

    @Override
    public void onObbStateChange(String path, int state) {

    }
}
