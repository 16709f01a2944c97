/*
 * Receives the alarm broadcasts that LocalNotification schedules, rebuilds a notification from the
 * intent extras and shows it at once. The intent type becomes the category, so weekly alarms post
 * under ids hashed from "category:WEEK:n". An unknown target class name drops the alarm silently.
 */
package jp.co.gu3.notificationkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            LocalNotification notification = new LocalNotification(
                    context,
                    Class.forName(extras.getString("ClassName")),
                    extras.getInt("LargeIconId"),
                    extras.getInt("SmallIconId"),
                    extras.getInt("BackgroundColor"),
                    extras.getString("ContentTitle"),
                    extras.getString("ContentText"),
                    extras.getString("Ticker"),
                    intent.getType()
                );
            notification.show();
        } catch (ClassNotFoundException e) {
        }

    }
}
