/*
 * Runs one notification scenario against two LocalNotification classes, reached only by reflection
 * through call. Both must therefore expose the same public method names and argument counts. The
 * scenario shows notifications and checks that each category keeps its own slot. It then schedules
 * one-off alarms by delay and by UTC date, weekly repeats by a day mask, and finally cancels by
 * category.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import jp.co.gu3.activity.MainActivity;

// Both versions of the kit, through the same calls.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LocalNotificationTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> kits() {
		// Each class name becomes one run, and {0} names the run after it.
		return Arrays.asList(new Object[][]{{"jp.co.gu3.LocalNotification"}, {"jp.co.gu3.notificationkit.LocalNotification"}});
	}

	final String kit;

	public LocalNotificationTest(String kit) {
		this.kit = kit;
	}

	/**
	 * Picks the first public method with a matching name and argument count, so same-arity
	 * overloads are not told apart. Boxed ints are unboxed by invoke. A Class target means a
	 * static call with a null receiver.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void showsSchedulesFiresAndCancels() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ggx.setCurrentActivity(main);
		// Each kit receives the activity through its own setter.
		jp.co.gu3.notificationkit.LocalNotification.setCurrentActivity(main);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		Class<?> cls = Class.forName(kit);

		Object notification = call(cls, "createNotification", "Stamina is full", "Stamina", "stamina");
		call(notification, "show");
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Punk", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("Stamina is full", shadowOf(shown.get(0)).getContentText());
		// Each category replaces only its own notification.
		call(call(cls, "createNotification", "Raid boss appeared", "Raid", "raid"), "show");
		call(call(cls, "createNotification", "Stamina is full", "Stamina", "stamina_full"), "show");
		call(notification, "show");
		// Showing stamina again replaces its own notification, so raid, stamina_full and stamina
		// make three.
		assertEquals(3, shadowOf(notifications).getAllNotifications().size());
		notifications.cancelAll();

		long now = System.currentTimeMillis();
		// The delay is in seconds: 60 gives a trigger near now + 60000 ms, within 2000 ms.
		call(notification, "schedule", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
		// Sending the alarm's PendingIntent and idling the looper stands in for the system firing
		// it at trigger time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Stamina is full", shadowOf(shown.get(0)).getContentText());

		// Year, month counted from 1, day, hour, minute and second, read as UTC: month 1 matches
		// Calendar.JANUARY, and the trigger may differ by up to 1000 ms.
		call(notification, "schedule", 2030, 1, 2, 3, 4, 5);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2030, Calendar.JANUARY, 2, 3, 4, 5);
		assertEquals(utc.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);

		// Monday and Friday, each weekly, each in the future.
		call(notification, "scheduleWithRepeat", 9, 30, 0, 0b0100010);
		// getNextScheduledAlarm took the earlier alarms off the shadow's list, so only the two
		// weekly ones remain.
		List<ShadowAlarmManager.ScheduledAlarm> weekly = alarms.getScheduledAlarms();
		assertEquals(2, weekly.size());
		for (ShadowAlarmManager.ScheduledAlarm repeat : weekly) {
			// One week: 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
			assertEquals(7L * 24 * 60 * 60 * 1000, repeat.getIntervalMs());
			assertTrue(repeat.getTriggerAtMs() > System.currentTimeMillis());
			utc.setTimeInMillis(repeat.getTriggerAtMs());
			assertTrue(utc.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || utc.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);
			assertEquals(9, utc.get(Calendar.HOUR_OF_DAY));
		}

		call(notification, "schedule", 60);
		// Cancelling the category removes the weekly alarms and the one just scheduled, leaving
		// none.
		call(cls, "cancelNotifications", "stamina");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
