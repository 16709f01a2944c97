/*
 * Static helpers that report device, locale, package and clipboard details and launch other apps
 * through intents. Every method that needs a Context reads the static currentActivity, so
 * setCurrentActivity must run first. That call also captures the WebView user agent, which
 * getUserAgent returns afterwards. Work that must happen on the UI thread is posted with
 * runOnUiThread. setCurrentActivity and the clipboard methods block the caller with a Semaphore
 * until that Runnable finishes, while setAutoSleep returns at once.
 */
package jp.co.gu3.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class DeviceManager {

    /**
     * One-element holder for the WebView user agent; it holds null until setCurrentActivity has
     * finished, and getUserAgent returns whatever it holds.
     */
    public static String[] userAgent = {null};
    /**
     * Read by the methods here that need a Context; it is null until setCurrentActivity is called.
     */
    public static Activity currentActivity = null;

    /**
     * Stores the activity, then waits until a WebView built on the UI thread has reported its user
     * agent, so getUserAgent is filled in when this returns.
     */
    public static void setCurrentActivity(final Activity activity) throws InterruptedException {
        currentActivity = activity;
        final Semaphore mutex = new Semaphore(1);
        // Taking the only permit now makes the second acquire below wait until the UI-thread
        // Runnable gives it back.
        mutex.acquire();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A WebView has to be created on the UI thread, which is why this runs inside
                // runOnUiThread.
                WebView webView = new WebView(activity);
                userAgent[0] = webView.getSettings().getUserAgentString();
                mutex.release();
            }
        });
        // Blocks until run() releases the permit. When called on the UI thread itself,
        // runOnUiThread runs the Runnable inline, so the permit is already back and this does not
        // wait. The release after it leaves the semaphore with its single permit.
        mutex.acquire();
        mutex.release();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }


    /**
     * パッケージ名を取得する
     *
     * @return パッケージ名
     */
    public static String getPackageName() {
        return getCurrentActivity().getPackageName();
    }

    /**
     * Returns null when the package manager cannot find this app's own package name, because the
     * exception is swallowed.
     */
    public static PackageInfo getPackageInfo()
    {
        PackageManager pm = getCurrentActivity().getPackageManager();

        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(getCurrentActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static String getUserAgent() {
        return userAgent[0];
    }

    /**
     * システムプロキシを取得する
     *
     * @return プロキシ(ホスト名またはIPアドレス:ポート番号）
     */
    public static String getSystemProxyURL() {
        // Reads JVM system properties, so host and port must both be set. If either is missing the
        // result is null; otherwise host "proxy" and port "8080" give "proxy:8080".
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyPort == null || proxyHost == null) {
            return null;
        } else {
            return proxyHost + ":" + proxyPort;
        }
    }

    /**
     * CPUのアーキテクチャ種類を取得する
     *
     * @return アーキテクチャ種類
     */
    public static String getCPUArch() {
        return Build.CPU_ABI;
    }

    /**
     * ブランド名を取得する
     *
     * @return ブランド名
     */
    public static String getBrandName() {
        return Build.BRAND;
    }

    /**
     * 端末の機種名を取得する
     *
     * @return 機種名
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * OSバージョンを取得する
     *
     * @return OSバージョン
     */
    public static float getOSVersion() {
        // The integer API level widened to float, for example API 28 becomes 28.0 rather than a
        // release number.
        return Build.VERSION.SDK_INT;
    }

    /**
     * UUIDを生成する
     *
     * @return UUID
     */
    public static String createUUID() {
        // A random version 4 UUID, new on each call, so it is not a stable device identifier.
        return UUID.randomUUID().toString();
    }

    /**
     * 端末の自動スリープを設定する
     *
     * @param flag 自動スリープを許可するか否か
     */
    public static void setAutoSleep(final boolean flag) {
        final Activity currentActivity = getCurrentActivity();
        // Window flags are changed on the UI thread; this posts the change and returns without
        // waiting. true clears FLAG_KEEP_SCREEN_ON so the screen may sleep, and false sets it to
        // keep the screen on.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(flag) {
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * 現在のタイムゾーンを返す
     *
     * @return タイムゾーンID
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * 現在の言語・地域コードを返す
     *
     * @return 言語・地域コード (言語.言語_地域)
     */
    public static String getLanguageLocale() {
        String countryLocale = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        // Example: language "ja" and country "JP" give "ja.ja_JP"; with an empty country the
        // result ends in "_", as in "en.en_".
        return language + "." + language + "_" + countryLocale;
    }

    /**
     * URLスキームを利用して別アプリを起動する
     *
     * @param urlScheme 起動するURL
     */
    public static void openUrl(final String urlScheme) {
        Uri uri = Uri.parse(urlScheme);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no installed app handles the scheme, the ActivityNotFoundException is dropped and
            // nothing opens.
            getCurrentActivity().startActivity(intent);
        }
        catch(ActivityNotFoundException ex) {
            // Scheme利用して起動できるアプリインストールされてない
            return;
        }
    }

    /**
     * Google PlayストアへのURLスキームを利用してGoogle Playアプリを起動する
     *
     * @param storeId GooglePlayStoreID
     */
    public static void openMarket(final String storeId) {
        // storeId is appended unescaped after the id= query key; opening goes through openUrl, so
        // a device without a store app just ignores the call.
        openUrl("market://details?id=" + storeId);
    }


    /**
     * メール・フォームを起動する
     *
     * @param mailToScheme  メールのアドレス
     * @param subject       件名
     * @param body          本文
     */
    public static void launchMailer(String mailToScheme, String subject, String body) {
        // mailToScheme is the part after "mailto:". Unlike openUrl, no ActivityNotFoundException
        // is caught here, so a device without a mail handler throws to the caller.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailToScheme));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        getCurrentActivity().startActivity(i);
    }

    /**
     * 指定されたパッケージ名のアプリが端末に存在するか確認する
     * App が端末に存在する場合には true. それ以外は false を返す。
     *
     * @param packageName パッケージ名
     * @return true/false
     */
    public static boolean canLaunchIntent(String packageName) {
        PackageManager packageManager  = getCurrentActivity().getPackageManager();
        // getLaunchIntentForPackage gives null both for a package that is not installed and for
        // one without a launcher entry, so false covers both cases.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 現在のクリップボード（ペーストボード）に文字列をセットする
     *
     * @param str 文字列
     */
    @SuppressWarnings("deprecation")
    public static void setClipboard(final String str) throws InterruptedException {
        final Semaphore mutex = new Semaphore(1);
        // Same handshake as setCurrentActivity: the caller blocks until the UI thread has written
        // the text.
        mutex.acquire();
        final Activity activity = getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(str);
                mutex.release();
            }
        });
        mutex.acquire();
        mutex.release();
    }

    /**
     * 現在のクリップボード（ペーストボード）から文字列を取得する
     *
     * @return 文字列
     */
    @SuppressWarnings("deprecation")
    public static String getClipboard() throws InterruptedException {
        final Semaphore mutex = new Semaphore(1);
        mutex.acquire();
        // This array cell lets the Runnable hand back its result; it stays null when the clipboard
        // holds no text.
        final String[] text = {null};
        final Activity activity = getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence charSequence = clipboard.getText();
                if (charSequence != null) {
                    text[0] = charSequence.toString();
                }
                mutex.release();
            }
        });
        // Waits for the UI-thread read to finish before text[0] is returned.
        mutex.acquire();
        mutex.release();
        return text[0];
    }

}
