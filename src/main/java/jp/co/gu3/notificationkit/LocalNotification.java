/*
 * Builds Android notifications and either posts them at once with show() or hands them to
 * AlarmManager, whose broadcast reaches LocalNotificationReceiver. That receiver rebuilds an equal
 * object from intent extras and calls show(). Static state holds the current activity plus a
 * lazily cached title, icons and color, read from manifest meta-data with resource fallbacks. For
 * that reason setCurrentActivity must precede createNotification and cancelNotifications. Each
 * alarm is identified by its intent type, either the category or "category:WEEK:n". The posted
 * notification id is derived from a SHA hash of the category, so notifications of one category
 * replace each other.
 */
package jp.co.gu3.notificationkit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

// ローカル通知を表示するクラス
public class LocalNotification {

    /**
     * Channel ID used both by the channel created in the constructor and by every builder in
     * show().
     */
    static final String CHANNEL_ID = "PunkLocalChannelID";

    /**
     * Set by setCurrentActivity; the static helpers, createNotification and cancelNotifications
     * read it.
     */
    static Activity currentActivity = null;
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Manifest meta-data keys; their integer values are resource ids that override the default
     * icons and color.
     */
    public static final String LOCALNOTIFICATION_LARGE_ICON_META_KEY = "jp.co.gu3.LocalNotification.large_icon";
    public static final String LOCALNOTIFICATION_SMALL_ICON_META_KEY = "jp.co.gu3.LocalNotification.small_icon";
    public static final String LOCALNOTIFICATION_COLOR_META_KEY = "jp.co.gu3.LocalNotification.color";

    /**
     * Per-process caches. A value of 0, or null for the title, means not resolved yet, so a lookup
     * that yields 0 is retried on every call.
     */
    static int sLargeIconId = 0;
    static int sSmallIconId = 0;
    static int sBackgroundColor = 0;
    static String sTitle = null;

    /**
     * All that a notification needs; schedule copies these into intent extras so the receiver can
     * rebuild an equal object later.
     */
    Context mSender;
    Class<?> mTarget;
    int mLargeIconId;
    int mSmallIconId;
    int mBackgroundColor;
    String mContentTitle;
    String mContentText;
    String mTicker;
    String mCategory;

    /**
     * Resolves the app's "app_name" string resource through getIdentifier and caches it for later
     * calls.
     */
    static String getTitle() {
        if (sTitle == null) {
            Activity activity = getCurrentActivity();
            int resid = activity.getResources().getIdentifier("app_name", "string", activity.getPackageName());
            sTitle = activity.getString(resid);
        }
        return sTitle;
    }

    /**
     * Returns the integer meta-data value for key. It returns 0 when the key is absent, no
     * meta-data exists, or the package lookup fails, and callers treat 0 as not configured.
     */
    static int getMetaData(String key) {
        Activity activity = getCurrentActivity();
        PackageManager pm = activity.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null && app.metaData.containsKey(key)) {
                return app.metaData.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * Uses the meta-data value first, otherwise the package's "app_icon" drawable; getSmallIcon
     * falls back the same way.
     */
    static int getLargeIcon() {
        if (sLargeIconId == 0) {
            sLargeIconId = getMetaData(LOCALNOTIFICATION_LARGE_ICON_META_KEY);
            if (sLargeIconId == 0) {
                Activity activity = getCurrentActivity();
                String packageName = activity.getPackageName();
                sLargeIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
            }
        }
        return sLargeIconId;
    }

    static int getSmallIcon() {
        if (sSmallIconId == 0) {
            sSmallIconId = getMetaData(LOCALNOTIFICATION_SMALL_ICON_META_KEY);
            if (sSmallIconId == 0) {
                Activity activity = getCurrentActivity();
                String packageName = activity.getPackageName();
                sSmallIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
            }
        }
        return sSmallIconId;
    }

    /**
     * Here the meta-data value is a color resource id, resolved through ContextCompat to an ARGB
     * int; when none is configured, a fixed fallback value is cached instead.
     */
    static int getColor() {
        if (sBackgroundColor == 0) {
            int resourceId = getMetaData(LOCALNOTIFICATION_COLOR_META_KEY);
            if (resourceId == 0) {
                // 指定なし
                sBackgroundColor = 0x00d9033a;
            } else {
                sBackgroundColor = ContextCompat.getColor(getCurrentActivity(), resourceId);
            }
        }
        return sBackgroundColor;
    }

    /**
     * Factory that fills every field from the current activity and the cached resources, so
     * tapping the notification opens the current activity's class.
     */
    public static LocalNotification createNotification(String contentText, String ticker, String category) {
        return new LocalNotification(getCurrentActivity(),
                getCurrentActivity().getClass(),
                getLargeIcon(),
                getSmallIcon(),
                getColor(),
                getTitle(),
                contentText,
                ticker,
                category
        );
    }


    /**
     * コンストラクタ
     *
     * @param applicationContext アプリケーションコンテキスト
     * @param targetClass        通知のターゲットとなるクラス
     * @param largeIconId        大きいアイコン
     * @param smallIconId        小さいアイコン
     * @param color              アイコンの背景色
     * @param contentTitle       通知表示時の題名
     * @param contentText        通知表示時の概要テキスト
     * @param ticker             通知表示時に表示される抜粋テキスト
     * @param category           通知のカテゴリ名
     */
    public LocalNotification(Context applicationContext,
                             Class<?> targetClass,
                             int largeIconId,
                             int smallIconId,
                             int color,
                             String contentTitle,
                             String contentText,
                             String ticker,
                             String category) {
        mSender = applicationContext;
        mTarget = targetClass;
        mContentTitle = contentTitle;
        mContentText = contentText;
        mTicker = ticker;
        mCategory = category;
        mLargeIconId = largeIconId;
        mSmallIconId = smallIconId;
        mBackgroundColor = color;
        // Channels exist only on API 26 and later. Creating a channel whose ID already exists does
        // not add a second one, so each construction just registers the same channel again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("description");
            NotificationManager notificationManager = (NotificationManager)mSender.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 通知する
     */
    public void show() {
        Intent intent = new Intent(mSender, mTarget);
        // Request code 0 with FLAG_IMMUTABLE; tapping starts mTarget.
        PendingIntent pendingIntent = PendingIntent.getActivity(mSender, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Resources resources = mSender.getResources();
        // decodeResource returns null when the id does not decode to a bitmap.
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, mLargeIconId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mSender, CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(mSmallIconId);
        builder.setTicker(mTicker);
        builder.setContentTitle(mContentTitle);
        builder.setContentText(mContentText);
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());

        // The notification is removed from the shade once it is tapped.
        builder.setAutoCancel(true);
        builder.setColor(mBackgroundColor);

        // BigTextStyle shows the full text when the notification is expanded, instead of a single
        // truncated line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(mContentText);
        builder.setStyle(style);

        // A NoSuchAlgorithmException skips notify, so nothing is shown in that case.
        try {
            // カテゴリ名のハッシュから通知IDを作る
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(mCategory.getBytes());
            byte[] v = md.digest();
            // Big-endian int from the first four digest bytes: for example 0x12 0x34 0x56 0x78
            // gives 0x12345678, and a first byte of 0x80 or more gives a negative id. Equal
            // categories give equal ids, so a later notification replaces an earlier one of the
            // same category.
            int id = (v[0] & 0xff) << 24 | (v[1] & 0xff) << 16 | (v[2] & 0xff) << 8 | (v[3] & 0xff);
            NotificationManager nfManager = (NotificationManager)mSender.getSystemService(Context.NOTIFICATION_SERVICE);
            nfManager.notify(id, builder.build());
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * 通知登録
     */
    private void schedule(Calendar calendar, String alarmType) {
        // One-shot variant.
        this.schedule(calendar, alarmType, false);
    }
    private void schedule(Calendar calendar, String alarmType, boolean isRepeat) {
        // The extras carry every field so the receiver can rebuild the notification without
        // in-memory state; mTarget travels as its canonical name so the receiver can look it up
        // with Class.forName.
        Intent intent = new Intent(mSender, LocalNotificationReceiver.class);
        intent.putExtra("ClassName", mTarget.getCanonicalName());
        intent.putExtra("Ticker", mTicker);
        intent.putExtra("ContentTitle", mContentTitle);
        intent.putExtra("ContentText", mContentText);
        intent.putExtra("LargeIconId", mLargeIconId);
        intent.putExtra("SmallIconId", mSmallIconId);
        intent.putExtra("BackgroundColor", mBackgroundColor);
        // The type is the alarm's identity. PendingIntent matching ignores extras but compares the
        // type, so each category and each "category:WEEK:n" gets its own alarm, and rescheduling
        // the same type replaces the earlier one. The receiver also reads the type back as the
        // category.
        intent.setType(alarmType);

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent with the
        // new text and icons.
        PendingIntent sender = PendingIntent.getBroadcast(mSender, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)mSender.getSystemService(Context.ALARM_SERVICE);

        if (isRepeat) {
            // 7*24*60*60*1000 = 604,800,000 still fits in an int before widening to long.
            long millisecondsPerWeek = 7 * 24 * 60 * 60 * 1000;
            // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm repeats weekly from
            // the first trigger.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    millisecondsPerWeek,
                    sender);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * 時間指定で通知登録
     *
     * @param seconds 通知秒数
     */
    public void schedule(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // Counted from now, so 3600 fires about an hour later. The category serves as the alarm
        // type, which means this replaces a pending one-shot alarm of the same category.
        calendar.add(Calendar.SECOND, seconds);

        this.schedule(calendar, mCategory);
    }

    /**
     * 指定した時間に通知登録
     *
     * @param year   年
     * @param month  月
     * @param day    日
     * @param hour   時
     * @param minute 分
     * @param second 秒
     */
    public void schedule(int year, int month, int day, int hour, int minute, int second) {
        // Fields are read as UTC, not local time. month is 1-based and converted to Calendar's
        // 0-based value, so month 1 becomes January. Milliseconds are not set and keep the current
        // value from getInstance.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(year, month - 1, day, hour, minute, second);

        this.schedule(calendar, mCategory);
    }

    /**
     * 指定した時間・曜日に通知を繰り返し登録
     *
     * @param hour     通知時間(hour)
     * @param minute   通知時間(minute)
     * @param second   通知時間(second)
     * @param flagWeek 曜日フラグ
     */
    public void scheduleWithRepeat(int hour, int minute, int second, int flagWeek) {
        Calendar utcNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        int year = utcNow.get(Calendar.YEAR);
        int month = utcNow.get(Calendar.MONTH);
        int day = utcNow.get(Calendar.DAY_OF_MONTH);

        Calendar calendar = (Calendar)utcNow.clone();
        // Today's UTC date combined with the requested UTC time of day.
        calendar.set(year, month, day, hour, minute, second);

        // Calendar numbers Sunday 1 through Saturday 7, so this gives 0 for Sunday through 6 for
        // Saturday, matching the flagWeek bit positions (bit 0 Sunday, bit 6 Saturday).
        int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // 通知予約設定
        for (int i=0; i<7; i++) {
            // Walks today and the next six days. Example: today is Wednesday (3) and flagWeek is
            // 0b10 (Monday); only i=5 gives (3+5)%7=1, so the first alarm is five days ahead.
            int dayOfWeekNum = (intDayOfWeek + i) % 7;
            if (((1 << dayOfWeekNum) & flagWeek) > 0) {
                Calendar scheduledDate = (Calendar)calendar.clone();

                // 予定追加
                scheduledDate.add(Calendar.DAY_OF_MONTH, i);

                // 既に通知時間を過ぎていたら、来週登録
                if (scheduledDate.compareTo(utcNow) <= 0) {
                    scheduledDate.add(Calendar.DAY_OF_MONTH, 7);
                }

                // Each chosen weekday gets its own weekly repeating alarm with type
                // "category:WEEK:n". The receiver uses that full type as the category, so
                // notification ids differ per weekday.
                this.schedule(scheduledDate, mCategory + ":WEEK:" + dayOfWeekNum, true);
            }
        }
    }

    /**
     * 指定したカテゴリで通知登録されていたのをキャンセルする
     *
     * @param category カテゴリ名
     */
    public static void cancelNotifications(String category) {
        // Rebuilds intents with the same component and type that schedule used. Extras are not
        // compared, so these match the scheduled PendingIntents.
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        // 1回きりの通知をキャンセル
        intent.setType(category);
        // Without FLAG_NO_CREATE, getBroadcast returns the matching PendingIntent or creates one,
        // and alarm.cancel removes any alarm set with a matching intent, so a category with
        // nothing scheduled is a no-op.
        PendingIntent sender = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarm.cancel(sender);

        // 曜日毎に予約していたものをキャンセル
        for (int i=0; i<7; i++) {
            // Clears all seven weekday types, whichever of them scheduleWithRepeat actually set;
            // the one Intent is reused with its type changed on each pass.
            intent.setType(category + ":WEEK:" + i);
            sender = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarm.cancel(sender);
        }
    }
}
