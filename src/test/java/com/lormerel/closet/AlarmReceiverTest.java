/*
 * Checks the daily reminder alarm with Robolectric. Starting MainActivity schedules the alarm, and
 * firing it posts nothing while both reminder preferences are off. Once both are switched on,
 * firing it again posts one notification per switch, and the calendar notification carries the
 * calendar title. Tapping that notification relaunches MainActivity, which must start
 * CalendarActivity.
 */
package com.lormerel.closet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lormerel.closet.calendarfragment.CalendarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiverTest extends AppTestCase {

    @Test
    public void dailyAlarmPostsTheSwitchedOnRemindersAndOpensTheCalendar() {
        Robolectric.buildActivity(MainActivity.class).setup(); // the app's start sets the daily alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));

        // Preferences start empty here, so firing the scheduled alarm with both switches off must
        // post nothing.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // both switches off
        idle();
        assertEquals(0, notifications.getAllNotifications().size());

        // commit writes synchronously, so the next alarm already sees both switches on.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("pref_key_calendar_notification", true)
                .putBoolean("pref_key_suggested_notification", true).commit();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        List<Notification> posted = notifications.getAllNotifications();
        // One notification per switched-on reminder.
        assertEquals(2, posted.size());
        Notification calendar = notifications.getNotification(AlarmReceiver.CALENDAR_NOTIFICATION_ID);
        assertEquals(context().getString(R.string.misc_notify_calendar_title),
                calendar.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // tapping it starts the app, which opens the calendar
        Intent tap = shadowOf(calendar.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        List<String> started = new ArrayList<>();
        // Drains every activity that the relaunched MainActivity started, because it may start
        // others; the check only needs CalendarActivity to be among them.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.add(String.valueOf(next.getComponent()));
        }
        assertTrue(started.contains(new ComponentName(main, CalendarActivity.class).toString()));
    }
}
