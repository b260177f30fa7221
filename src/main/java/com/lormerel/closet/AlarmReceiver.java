/*
 * Receives the daily alarm that SettingsActivity.setDailyAlarm schedules. The alarm keeps firing
 * whatever the switches say, so the two notification settings are read here: the calendar-look
 * reminder opens the outfit calendar (through MainActivity's FRAGMENT_TAG extra) and the
 * suggestion opens the app.
 */
package com.lormerel.closet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lormerel.closet.calendarfragment.CalendarActivity;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Channel that onReceive creates and every notification from build is posted on; on API 26 and
     * up a notification on a channel that was never created is not shown, which is why the channel
     * is made before any notify call.
     */
    public static final String CHANNEL_ID = "daily_reminder";
    /**
     * Used as both the notification id and the PendingIntent request code, so the two ids must
     * differ: with one shared request code both notifications would share a single PendingIntent
     * to MainActivity, and FLAG_UPDATE_CURRENT would let the second overwrite the first's
     * FRAGMENT_TAG extra.
     */
    public static final int CALENDAR_NOTIFICATION_ID = 1;
    public static final int SUGGESTION_NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key reads as false, so nothing is posted until the matching switch has been
        // turned on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing except update its name, so this is
        // repeated on every alarm.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.misc_notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The two checks are independent; with both switches on, two notifications are posted from
        // one alarm.
        if (prefs.getBoolean("pref_key_calendar_notification", false)) {
            Intent calendarIntent = new Intent(context, MainActivity.class);
            calendarIntent.putExtra("FRAGMENT_TAG", CalendarActivity.class.getSimpleName());
            manager.notify(CALENDAR_NOTIFICATION_ID, build(context, calendarIntent, CALENDAR_NOTIFICATION_ID,
                    R.string.misc_notify_calendar_title, R.string.misc_notify_calendar_text));
        }
        if (prefs.getBoolean("pref_key_suggested_notification", false)) {
            manager.notify(SUGGESTION_NOTIFICATION_ID, build(context, new Intent(context, MainActivity.class), SUGGESTION_NOTIFICATION_ID,
                    R.string.misc_notify_suggestion_title, R.string.misc_notify_suggestion_text));
        }
    }

    /**
     * Changes the flags of the caller's intent, so the tap opens MainActivity in a fresh task and
     * clears any task already running; setAutoCancel removes the notification once it is tapped.
     */
    private static android.app.Notification build(Context context, Intent target, int requestCode, int titleId, int textId) {
        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, target, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(titleId))
                .setContentText(context.getString(textId))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
