/*
 * Builds, schedules and cancels local notifications for the current activity. Static getters
 * resolve the app name, icons and color once, from manifest meta-data or app resources, and cache
 * them; createNotification feeds them into a new instance. An instance either posts itself at once
 * through show() or passes its fields as extras to an alarm broadcast aimed at
 * LocalNotificationReceiver, either one-shot or weekly. Alarms for a category differ only in the
 * intent type string, and cancelNotifications rebuilds that same string to cancel them.
 */
package jp.co.gu3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.gu3.notificationkit.LocalNotificationReceiver;

public class LocalNotification {
    /**
     * Manifest meta-data keys; getMetaData reads each value as a resource id, and a missing key
     * falls back to a default.
     */
    public final static String LOCALNOTIFICATION_COLOR_META_KEY = "jp.co.gu3.LocalNotification.color";
    public final static String LOCALNOTIFICATION_LARGE_ICON_META_KEY = "jp.co.gu3.LocalNotification.large_icon";
    public final static String LOCALNOTIFICATION_SMALL_ICON_META_KEY = "jp.co.gu3.LocalNotification.small_icon";

    /**
     * Lazy caches shared by all callers; 0 or null means not resolved yet, so an icon lookup that
     * yields 0 is retried on every call.
     */
    static String sTitle = null;
    static int sBackgroundColor = 0;
    static int sLargeIconId = 0;
    static int sSmallIconId = 0;


    /**
     * Returns the integer stored under key in the application's manifest meta-data, or 0 when
     * there is no meta-data bundle, the key is absent or the package lookup fails; callers treat 0
     * as not set.
     */
    static int getMetaData(String key) {
        Activity activity = Ggx.getCurrentActivity();
        PackageManager packageManager = activity.getPackageManager();
        int value = 0;
        try {
            ApplicationInfo app = packageManager.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                value = bundle.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return value;
    }
    static String getTitle() {
        if (sTitle != null) { return sTitle; }
        Activity activity = Ggx.getCurrentActivity();
        // Looks up the string resource named app_name at runtime, so the app must define it; the
        // result stays cached in sTitle.
        sTitle = activity.getString(
                activity.getResources().getIdentifier("app_name", "string",
                        activity.getPackageName()));
        return sTitle;
    }
    static int getColor() {
        if (sBackgroundColor != 0) { return sBackgroundColor; }
        int colorId = getMetaData(LOCALNOTIFICATION_COLOR_META_KEY);
        // Without color meta-data the color is gray, which is nonzero and so is cached like a
        // resolved color.
        if (colorId == 0) {
            sBackgroundColor = Color.GRAY;
        }
        else {
            Activity activity = Ggx.getCurrentActivity();
            sBackgroundColor = ContextCompat.getColor(activity, colorId);
        }
        return sBackgroundColor;
    }
    static int getLargeIcon() {
        if (sLargeIconId != 0) { return sLargeIconId; }

        sLargeIconId = getMetaData(LOCALNOTIFICATION_LARGE_ICON_META_KEY);
        if (sLargeIconId == 0) {
            Activity activity = Ggx.getCurrentActivity();
            String packageName = activity.getPackageName();
            // Falls back to the drawable named app_icon; the small icon uses the same fallback, so
            // both icons match unless meta-data sets them apart.
            sLargeIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
        }
        return sLargeIconId;
    }
    static int getSmallIcon() {
        if (sSmallIconId != 0) { return sSmallIconId; }

        sSmallIconId = getMetaData(LOCALNOTIFICATION_SMALL_ICON_META_KEY);
        if (sSmallIconId == 0) {
            Activity activity = Ggx.getCurrentActivity();
            String packageName = activity.getPackageName();
            sSmallIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
        }
        return sSmallIconId;
    }



    /**
     * The arguments map as follows: the app name becomes the content title, message the content
     * text, and title only the ticker, while category keys both the alarm type and the
     * notification id.
     */
    public static LocalNotification createNotification(String message, String title, String category) {
        LocalNotification localNotification = new LocalNotification(
                Ggx.getCurrentActivity(),
                Ggx.getCurrentActivity().getClass(),
                getLargeIcon(),
                getSmallIcon(),
                getColor(),
                getTitle(),
                message,
                title,
                category);
        return localNotification;
    }

    public static void cancelNotifications(String category) {
        // Alarms match on the intent's component and type, not its extras, so a bare intent with
        // the same type and request code 0 finds the PendingIntent made in schedule.
        Context context = Ggx.getCurrentActivity();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Normal
        intent.setType(category);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
        // Weekly (7 days)
        for (int i = 0; i < 7; i ++) {
            intent.setType(category + ":WEEK:" + i);
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }

    Class<?> mTarget;
    String mCategory;
    String mTicker;
    String mContentTitle;
    String mContentText;
    int mLargeIconId;
    int mSmallIconId;
    int mBackgroundColor;

    Context mSender;
    /**
     * On Android O and later, show() needs this channel to exist, so each construction registers
     * it again under the same id.
     */
    final static String CHANNEL_ID = "PunkLocalChannelID";

    public LocalNotification(Context sender, Class<?> target,
                             int largeIconId, int smallIconId, int color,
                             String contentTitle, String contentText, String tickerText, String category) {
        mSender = sender;
        mTarget = target;
        mContentTitle = contentTitle;
        mContentText = contentText;
        mTicker = tickerText;
        mCategory = category;
        mLargeIconId = largeIconId;
        mSmallIconId = smallIconId;
        mBackgroundColor = color;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("description");
            ((NotificationManager)mSender.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    private void schedule(Calendar calendar, String category) {
        schedule(calendar, category, false);
    }

    /**
     * Copies every display field into extras for the receiver. Because the type alone separates
     * alarms and FLAG_UPDATE_CURRENT is used with request code 0, scheduling the same type again
     * replaces both the extras and the earlier alarm instead of adding a second one.
     */
    private void schedule(Calendar calendar, String category, boolean week) {
        Intent intent = new Intent(mSender, LocalNotificationReceiver.class);
        intent.putExtra("ClassName", mTarget.getCanonicalName());
        intent.putExtra("Ticker", mTicker);
        intent.putExtra("ContentTitle", mContentTitle);
        intent.putExtra("ContentText", mContentText);
        intent.putExtra("LargeIconId", mLargeIconId);
        intent.putExtra("SmallIconId", mSmallIconId);
        intent.putExtra("BackgroundColor", mBackgroundColor);
        intent.setType(category);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mSender, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)mSender.getSystemService(Context.ALARM_SERVICE);
        if (week) {
            // The interval 1000*60*60*24*7 = 604,800,000 ms (one week) still fits in an int.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000 * 60 * 60 * 24 * 7, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public void schedule(int delaySec) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySec);
        schedule(calendar, mCategory);
    }

    public void schedule(int year, int month, int day, int hour, int minute, int second) {
        // The fields are read as UTC wall-clock time, not local time; a month argument of 12 is
        // stored as Calendar month 11.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        //month は 0 が 1 月になる
        calendar.set(year, month - 1, day, hour, minute, second);
        schedule(calendar, mCategory);
    }

    /**
     * repeatMask has one bit per weekday counted in UTC, with bit 0 for Sunday up to bit 6 for
     * Saturday, and each set bit gets its own weekly alarm at hour:minute:second UTC.
     */
    public void scheduleWithRepeat(int hour, int minute, int second, int repeatMask) {
        Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar startTime = (Calendar)currentTime.clone();
        startTime.set(
                startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH),
                startTime.get(Calendar.DAY_OF_MONTH),
                hour, minute, second);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so today becomes 0 to 6 to line up
        // with the mask bits.
        int today = startTime.get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < 7; i ++) {
            // Walks the next seven days starting today; on a Wednesday (today 3) with mask 0b10
            // for Monday, weekday reaches 1 at i = 5, so that alarm first fires five days ahead.
            int weekday = (today + i) % 7;
            if (((1 << weekday) & repeatMask) > 0) {
                Calendar calendar = (Calendar) startTime.clone();
                calendar.add(Calendar.DATE, i);
                // With hour in 0 to 23, only i = 0 can land at or before now, and its first firing
                // then moves to the same weekday next week.
                if ( calendar.compareTo(currentTime) <= 0 ) {
                    calendar.add(Calendar.DATE, 7);
                }
                // Each weekday gets its own type suffix, such as :WEEK:1, which
                // cancelNotifications rebuilds.
                schedule(calendar, mCategory + ":WEEK:" + weekday, true);
            }
        }
    }

    public void show() {
        Intent intent = new Intent(mSender, mTarget);
        PendingIntent contentIntent = PendingIntent.getActivity(mSender, 0, intent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(mSender.getResources(), mLargeIconId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mSender, CHANNEL_ID);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(mSmallIconId)
                .setTicker(mTicker)
                .setContentTitle(mContentTitle)
                .setContentText(mContentText)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setColor(mBackgroundColor)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mContentText));

        // Make an Integer ID from category
        try {
            // The id is the first four bytes of the category's SHA digest, so posting the same
            // category again replaces the shown notification rather than adding another.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update(mCategory.getBytes());
            byte[] bytes = messageDigest.digest();
            // Digest bytes 0x12 0x34 0x56 0x78 give the id 0x12345678; the & 0xff masks stop
            // negative bytes from sign-extending, and a first byte of 0x80 or more makes the id
            // negative.
            int id = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);

            NotificationManager manager = (NotificationManager) mSender.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        }
        catch (NoSuchAlgorithmException e) {
        }
    }


}
